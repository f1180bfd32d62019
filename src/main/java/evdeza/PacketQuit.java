package evdeza;

/**
 * This is a packet that closes a link.
 */
public class PacketQuit extends Packet{

    /**
     * Ctor. of PacketQuit
     */
    public PacketQuit() {
        super(3);
    }
}
