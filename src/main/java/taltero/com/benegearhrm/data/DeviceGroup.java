/*
 * Holds a group name and a growable list of sections; sections are added or removed by changing
 * the list that getSections returns, since it is the field itself.
 */
package taltero.com.benegearhrm.data;

import java.util.ArrayList;

public class DeviceGroup {
    private String groupName;
    private ArrayList<DeviceSection> sections;

    public DeviceGroup(String groupName){
        sections = new ArrayList<DeviceSection>();
        this.groupName = groupName;
    }

    public String getGroupName(){
        return groupName;
    }

    public ArrayList<DeviceSection> getSections(){
        return this.sections;
    }
}
