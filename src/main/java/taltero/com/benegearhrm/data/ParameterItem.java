package taltero.com.benegearhrm.data;

/**
 * One entry of the parameter setting grid: its title and its icon resource.
 */
public class ParameterItem {
    private String title;
    private int iconResId;

    public ParameterItem(String title, int iconResId){
        this.title = title;
        this.iconResId = iconResId;
    }

    public String getTitle(){
        return title;
    }

    /**
     * Same value as getTitle; both read the one title field.
     */
    public String getName(){
        return title;
    }

    public int getIconResId(){
        return iconResId;
    }
}
