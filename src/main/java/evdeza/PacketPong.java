package evdeza;

import pp4u.AppMain;
import pp4u.InfoNode;

/**
 * This is the answer to a PacketPing.
 */
public class PacketPong extends Packet{

    /** The connection is taken. */
    public static final int OK = 1;
    /** The connection is refused; other nodes are sent instead. */
    public static final int NG = 2;

    private int type;
    private InfoNode address = null;
    private String nodeID = null;
    private InfoNode[] nodes = null;

    /**
     * Ctor. of PacketPong. It carries the answering node's address and node ID.
     * @param type OK or NG
     */
    public PacketPong(int type) {
        this(type, new InfoNode[0]);
    }

    /**
     * Ctor. of PacketPong with other nodes to try
     * @param type OK or NG
     * @param nodes the other nodes
     */
    public PacketPong(int type, InfoNode[] nodes) {
        super(2);
        this.type=type;
        this.address=AppMain.getLocalhost();
        this.nodeID=AppMain.getNodeID();
        this.nodes=nodes;
    }

    /**
     * Returns the answer
     * @return OK or NG
     */
    public int getType(){
        return this.type;
    }

    /**
     * Returns the address of the answering node as it knows itself
     * @return the address
     */
    public InfoNode getAddress(){
        return this.address;
    }

    /**
     * Returns the node ID of the answering node
     * @return the node ID
     */
    public String getNodeID(){
        return this.nodeID;
    }

    /**
     * Returns the other nodes sent with NG
     * @return the nodes
     */
    public InfoNode[] getNodes(){
        return this.nodes;
    }
}
