package devices;

/**
 * Stand-in for the USB "ibank" EMV card reader (a device, vendor 6518, product 1) that
 * com.velsafen.sdk.EMVReader drives over two bulk endpoints with CCID-style messages: slot status
 * (65), power on (62, answered with the card's ATR) and off (63), an APDU to the card (6F) and a
 * secure APDU (6B): 7084 asks the reader's KSN, 7087 + APDU hands an APDU to the card. The card a
 * run or test inserts answers READ RECORD with its TLV (hex; the card data is not encrypted).
 * A run or test passes the host's bulk transfers to {@link #write} (out) and {@link #read} (in).
 */
public class UsbCardReaderDevice {

    private static final String ATR = "3B6800000073C84013009000", KSN = "FFFF9876543210E00003";
    private String card;
    private byte[] reply = new byte[0];
    private int seq;

    public synchronized void insert(String tlv) {
        card = tlv;
    }

    public synchronized void remove() {
        card = null;
    }

    /** A message from the host; its answer waits for the host's next read. */
    public synchronized int write(byte[] message, int length) {
        if (length == 0) return 0;
        String data = MiuraDevice.hex(message).substring(20, 2 * length);
        switch (message[0]) {
            case 0x62: reply = card == null ? status(0x42) : block(0x80, 0, ATR); break;
            case 0x6B: reply = block(0x80, 0, secure(data)); break;
            case 0x6F: reply = block(0x80, 0, apdu(data)); break;
            default: reply = status(card == null ? 0x02 : 0x00);   // 63 power off, 65 slot status
        }
        return length;
    }

    /** The answer to the host's last message, into its buffer. */
    public synchronized int read(byte[] buffer) {
        int n = Math.min(reply.length, buffer.length);
        System.arraycopy(reply, 0, buffer, 0, n);
        reply = new byte[0];
        return n;
    }

    private String secure(String command) {
        if (command.equals("7084")) return KSN + "9000";
        return command.startsWith("7087") ? apdu(command.substring(4)) : "6D00";
    }

    private String apdu(String apdu) {
        if (card == null) return "6A82";
        return apdu.startsWith("00B2") ? card + "9000" : "6D00";
    }

    private byte[] status(int iccStatus) {
        return block(0x81, iccStatus, "");
    }

    /** Type, data length (4 bytes, little-endian), slot, sequence, status, error, chain, data. */
    private byte[] block(int type, int iccStatus, String data) {
        byte[] d = MiuraDevice.bytes(data), b = new byte[10 + d.length];
        b[0] = (byte) type;
        b[1] = (byte) d.length;
        b[2] = (byte) (d.length >> 8);
        b[6] = (byte) seq++;
        b[7] = (byte) iccStatus;
        System.arraycopy(d, 0, b, 10, d.length);
        return b;
    }
}
