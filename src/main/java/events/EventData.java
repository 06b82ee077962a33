package events;

/**
 * An event of the named metric with the amounts measured for it: its weight (total time), the bytes
 * or count, and the cpu (exclusive) time.
 */
public class EventData {
    private final String name;
    /**
     * Each amount is set on its own after construction; an amount never set stays 0.
     */
    private double weight;
    private int bytes;
    private double cpu;

    public EventData(String name) {
        this.name = name;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setBytes(int bytes) {
        this.bytes = bytes;
    }

    public void setCpu(double cpu) {
        this.cpu = cpu;
    }
}
