package evdeza;

import java.util.UUID;

import pp4u.AppMain;
import pp4u.InfoNode;

/**
 * This is a packet that opens a connection: type 1 for a search link, 2 for a transfer.
 */
public class PacketPing extends Packet{

    private int type;
    private InfoNode address = null;
    private String nodeID = null;
    private String linkID = null;

    /**
     * Ctor. of PacketPing. It carries the sender's address and node ID, and a new link ID.
     * @param type 1 for a search link, 2 for a transfer
     */
    public PacketPing(int type) {
        super(1);
        this.type=type;
        this.address=AppMain.getLocalhost();
        this.nodeID=AppMain.getNodeID();
        this.linkID=UUID.randomUUID().toString();
    }

    /**
     * Returns the type of the connection asked for
     * @return 1 for a search link, 2 for a transfer
     */
    public int getType(){
        return this.type;
    }

    /**
     * Returns the address of the sender as it knows itself
     * @return the address
     */
    public InfoNode getAddress(){
        return this.address;
    }

    /**
     * Returns the node ID of the sender
     * @return the node ID
     */
    public String getNodeID(){
        return this.nodeID;
    }

    /**
     * Returns the ID of the link this packet opens; both ends keep it
     * @return the link ID
     */
    public String getLinkID(){
        return this.linkID;
    }
}
