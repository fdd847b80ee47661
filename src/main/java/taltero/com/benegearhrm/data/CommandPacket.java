package taltero.com.benegearhrm.data;

/**
 * The two PPG setting commands written to one sensor: "*I=..,N=..#" first, then "*T=..,..,..,..#".
 */
public class CommandPacket {
    private String firstPacket;
    private String secondPacket;

    /**
     * Both strings are kept as passed. Nothing here checks them against the patterns above.
     */
    public CommandPacket(String firstPacket, String secondPacket){
        this.firstPacket = firstPacket;
        this.secondPacket = secondPacket;
    }

    public String getFirstPacket(){
        return firstPacket;
    }

    public String getSecondPacket(){
        return secondPacket;
    }
}
