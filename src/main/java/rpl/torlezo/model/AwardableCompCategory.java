/*
 * Serializable holder pairing a category id with its name.
 */
package rpl.torlezo.model;

import java.io.Serializable;

/**
 * Category of awardable competences.
 */
public class AwardableCompCategory implements Serializable
{
    public String CategoryID;
    public String CategoryName;
}
