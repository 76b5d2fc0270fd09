// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a connector for the host, which takes the configuration class from it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConnectorClass {
    String displayNameKey();

    Class<? extends Configuration> configurationClass();

    ErrorMessageHandlerEnum ErrorMessageHandler();

    /** The relation modes the connector supports; none unless given. */
    ProvisionJobRelationModeSupportEnum[] provisionJobRelationModeSupport() default {};

    enum ErrorMessageHandlerEnum {
        NEW_ERROR_HANDLER
    }

    enum ProvisionJobRelationModeSupportEnum {
        JOB_RELATION_ATTRIBUTE_MODE
    }
}
