/*
 * Field annotation carrying a view id, kept at runtime so that ControlAnnotationParser can read it
 * by reflection.
 */
package com.fenmevio.flexnet.android;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Control
{
	int value();
}
