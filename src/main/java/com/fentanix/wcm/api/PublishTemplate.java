/*
 * Publish template type built on Document, declaring no members of its own.
 */
package com.fentanix.wcm.api;

public interface PublishTemplate extends Document
{
}
