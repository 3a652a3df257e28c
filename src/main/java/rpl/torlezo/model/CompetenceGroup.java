/*
 * Named, ordered group of competences: the constructor keeps only those whose Group equals the
 * name and sorts them by SortOrder. compareTo ranks groups by GroupOrder, while compare, as a
 * Comparator, ranks them by name.
 */
package rpl.torlezo.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CompetenceGroup implements Comparable<CompetenceGroup>, Comparator<CompetenceGroup>
{

    public String GroupName;
    public int GroupOrder;
    private ArrayList<Competence> competences;

    public CompetenceGroup(String groupName, int groupOrder, ArrayList<Competence> competences)
    {
        this.competences = new ArrayList<Competence>();

        this.GroupName = groupName;
        this.GroupOrder = groupOrder;

        for(Competence comp : competences)
        {
            // Competences with no group are skipped, which also keeps equals from being called on
            // null.
            if(comp.Group != null)
            {
                if (comp.Group.equals(GroupName))
                {
                    this.competences.add(comp);
                }
            }
        }

        Collections.sort(this.competences);
    }

    public int compare( CompetenceGroup g1, CompetenceGroup g2 )
    {
        return g1.GroupName.compareTo(g2.GroupName);
    }

    public int compareTo(CompetenceGroup other)
    {
        return this.GroupOrder - other.GroupOrder;
    }

    @Override
    public boolean equals(Object obj) {
        CompetenceGroup o = (CompetenceGroup)obj;
        return o.GroupName.equals(GroupName);
    }

    /**
     * Returns the internal list itself, so changes made through it change this group.
     */
    public ArrayList<Competence> listCompetences()
    {
        return competences;
    }

}
