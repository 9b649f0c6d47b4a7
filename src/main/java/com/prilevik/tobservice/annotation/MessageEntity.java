/*
 * Runtime-retained annotation that BundleUtils reads by reflection to link a JsonMessage class to
 * its entity name and its parser.
 */
package com.prilevik.tobservice.annotation;

import com.prilevik.tobservice.interfaces.IParser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a message class: name is the entity's name in a bundle's data array, parser the class
 * that BundleUtils creates through its no-argument constructor to read the entity's content.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageEntity {
    String name();

    /**
     * The bound allows only IParser implementations; the named class also needs a no-argument
     * constructor.
     */
    Class<? extends IParser<?>> parser();
}
