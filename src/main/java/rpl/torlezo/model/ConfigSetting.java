/*
 * Serializable name and text value pair, with no logic.
 */
package rpl.torlezo.model;

import java.io.Serializable;

/**
 * Named configuration value.
 */
public class ConfigSetting implements Serializable
{
    public String Name;
    public String Value;
}
