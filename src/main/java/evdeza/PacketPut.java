package evdeza;

import pp4u.InfoKey;

/**
 * This is a packet of the bytes at an index of a key's file, the answer to a PacketGet.
 */
public class PacketPut extends Packet{

    private InfoKey key = null;
    private long index;
    private byte[] bytes = null;

    /**
     * Ctor. of PacketPut
     * @param key the key sent
     * @param index the index of the first byte
     * @param bytes the bytes
     */
    public PacketPut(InfoKey key, long index, byte[] bytes) {
        super(7);
        this.key=key;
        this.index=index;
        this.bytes=bytes;
    }

    /**
     * Returns the key described by this packet
     * @return the key as a InfoKey.
     */
    public InfoKey getKey(){
        return this.key;
    }

    /**
     * Returns the index of the first byte
     * @return the index
     */
    public long getIndex(){
        return this.index;
    }

    /**
     * Returns the bytes sent
     * @return the bytes
     */
    public byte[] getBytes(){
        return this.bytes;
    }
}
