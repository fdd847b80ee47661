/*
 * Holds a section name and a list of text items; items are changed through the list that getItems
 * returns, which is the field itself.
 */
package taltero.com.benegearhrm.data;

import java.util.ArrayList;

public class DeviceSection {
    private String sectionName;
    private ArrayList<String> items;

    public DeviceSection(String sectionName){
        items = new ArrayList<String>();
        this.sectionName = sectionName;
    }

    public String getSectionName(){
        return this.sectionName;
    }

    public ArrayList<String> getItems(){
        return items;
    }
}
