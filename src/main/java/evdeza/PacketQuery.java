package evdeza;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a packet to search a word, with the path of node IDs it went along.
 */
public class PacketQuery extends Packet{

    private String word = null;
    private ArrayList<String> path = new ArrayList<String>();

    /**
     * Ctor. of PacketQuery
     * @param word the word searched
     */
    public PacketQuery(String word) {
        super(4);
        this.word=word;
    }

    /**
     * Returns the word searched
     * @return the word
     */
    public String getWord(){
        return this.word;
    }

    /**
     * Returns the node IDs this packet went along, the first is the sender's
     * @return the path
     */
    public List<String> getPath(){
        return this.path;
    }

    /**
     * Appends a node ID to the path
     * @param nodeID the node ID
     */
    public void push(String nodeID){
        this.path.add(nodeID);
    }
}
