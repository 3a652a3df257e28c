package rpl.torlezo.coreui;

/**
 * Spinner item: a display name with its code (site, zone, project, competence or category id).
 */
public class CompetenceItem
{
    /**
     * getCode and getId both return this field.
     */
    public String value;
    private String name;

    public CompetenceItem(String name, String code)
    {
        this.name = name;
        this.value = code;
    }

    public String getName()
    {
        return name;
    }

    public String getCode()
    {
        return value;
    }

    public String getId()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // Spinners show toString through their adapter, so the name is what the user sees.
        return name;
    }
}
