package evdeza;

import java.io.ObjectInputFilter;
import java.io.Serializable;

/**
 * This is the base of every packet sent between nodes with ObjectOutputStream.
 */
public abstract class Packet implements Serializable {

    /**
     * The classes that packets are made of; a stream from another node reads no other class.
     */
    public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
        "evdeza.*;pp4u.InfoKey;pp4u.InfoNode;java.util.ArrayList;java.lang.Object;java.lang.String;!*");

    private int command;

    /**
     * Ctor. of Packet
     * @param command the command number: Ping 1, Pong 2, Quit 3, Query 4, Found 5, Get 6, Put 7
     */
    public Packet(int command) {
        this.command=command;
    }

    /**
     * Returns the command number of this packet
     * @return the command number
     */
    public int getCommand(){
        return this.command;
    }
}
