package com.fentanix.wcm.api;

/**
 * This class represents a style template.
 */
public interface StyleTemplate extends CustomObject
{
}
