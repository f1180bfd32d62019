package evdeza;

import java.util.ArrayList;
import java.util.List;

import pp4u.InfoKey;

/**
 * This is a packet of the keys found for a query, sent back along the query's path.
 */
public class PacketFound extends Packet{

    private ArrayList<InfoKey> keys = null;
    private ArrayList<String> path = null;

    /**
     * Ctor. of PacketFound. The path is copied.
     * @param keys the keys found
     * @param path the path of the query
     */
    public PacketFound(List<InfoKey> keys, List<String> path) {
        super(5);
        this.keys=new ArrayList<InfoKey>(keys);
        this.path=new ArrayList<String>(path);
    }

    /**
     * Returns the keys found
     * @return the keys
     */
    public List<InfoKey> getKeys(){
        return this.keys;
    }

    /**
     * Returns the node IDs still to go back along
     * @return the path
     */
    public List<String> getPath(){
        return this.path;
    }

    /**
     * Removes the last node ID of the path
     * @return the node ID removed
     */
    public String pop(){
        return this.path.remove(this.path.size() - 1);
    }
}
