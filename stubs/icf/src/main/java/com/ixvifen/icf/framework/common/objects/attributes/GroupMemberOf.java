// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.attributes;

public final class GroupMemberOf {
    public static final String NAME = "__GROUP_MEMBER_OF__";

    private GroupMemberOf() {
    }
}
