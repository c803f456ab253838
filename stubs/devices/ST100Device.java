package devices;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an ST100 / BCR100 / MP200 card reader (a device) at the far end of the Bluetooth
 * serial link that com.velsafen.sdk.ReaderST100 drives: it answers the commands that class
 * describes and the file commands of key injection and update (A1-A5 files, E8/E9 configuration,
 * F8 firmware). A run or test attaches it to the link's two streams and presents a card: swiped
 * (tracks 1 and 2), inserted or tapped (the chip's TLV, hex; "" is a chip that cannot be read);
 * the reader takes it when a transaction waits for one. Card data goes out with the reader's KSN
 * (DFAE03) and the card data (DFAE02, not encrypted); the card approves when the issuer's 8A is
 * "00"; the PIN pad answers with {@link #pin}. For key injection it holds an RSA key of its own,
 * whose certificate is its temporary certificate (temp.crt).
 */
public class ST100Device extends SerialReaderDevice {

    private final String firmware;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<Integer, String> config = new HashMap<Integer, String>();
    private String[] swiped;
    private String chip, entryMode, selected = "", amount = "000000000000";
    private boolean waiting;

    public ST100Device(String firmware) {
        super("FFFF9876543210F");
        this.firmware = firmware;
        for (String f : new String[] { "product.crt", "terminal.crt" }) files.put(f, ("ST100 " + f).getBytes());
        files.put("temp.crt", certificate("CN=ST100 temp", keyLoadKey));
        for (int i = 0; i < 3; i++) config.put(i, "");
    }

    boolean serve() throws IOException {
        byte[] len = read(2);
        byte[] cmd = read((len[0] & 0xff) << 8 | len[1] & 0xff);
        command(hex(cmd).substring(0, 2 * cmd.length - 2));
        return true;
    }

    public synchronized void swipe(String track1, String track2) throws IOException {
        swiped = new String[] { track1, track2 };
        if (waiting) readCard();
    }

    public synchronized void insert(String tlv) throws IOException {
        present(tlv, "05");
    }

    public synchronized void tap(String tlv) throws IOException {
        present(tlv, "07");
    }

    private void present(String tlv, String mode) throws IOException {
        chip = tlv;
        entryMode = mode;
        if (waiting) readCard();
    }

    public synchronized void remove() {
        chip = null;
    }

    /** A chip card's swipe is refused (insert it); a chip with several applications asks to choose. */
    private void readCard() throws IOException {
        if (swiped != null) {
            String t2 = swiped[1].replaceAll("[;?]", "");
            String service = t2.split("=")[1].substring(4, 7);
            String name = swiped[0].split("\\^")[1];
            swiped = null;
            waiting = false;
            if (service.startsWith("2") || service.startsWith("6")) reply("E00C");
            else reply("0000" + tlv("E1", tlv("DFAE02", hex(t2.getBytes()))
                    + tlv("DFAE03", ksn()) + tlv("5F20", hex(name.getBytes())) + "9F390190"));
        } else if (chip != null) {
            waiting = false;
            List<String[]> apps = find(chip, "9F06", "50");
            if (chip.isEmpty()) reply("E007");
            else if (apps.size() > 2) reply("0001" + join(apps)); // more than one AID (9F06) with its label (50)
            else cardData();
        }
    }

    private void cardData() throws IOException {
        String pinData = onlinePin(chip);
        reply("0000" + tlv("E1", chip + tlv("DFAE02", chip) + tlv("DFAE03", ksn())
                + "9F3901" + entryMode + tlv("9F02", amount) + "9F270180" + tlv("9F26", cryptogram(chip + amount)) + pinData));
    }

    private synchronized void command(String cmd) throws IOException {
        String code = cmd.substring(0, 2), data = cmd.substring(2);
        if (code.equals("D0")) {
            reply("0000" + tlv("DF01", hex(firmware.getBytes())) + tlv("DF02", "5354313030"));
        } else if (code.equals("D1")) {
            String template = find(data, "E0").get(0)[1];
            amount = find(template, "9F02").get(0)[1];
            waiting = true;
            readCard();
        } else if (code.equals("D2")) {
            cardData();
        } else if (code.equals("D3")) {
            List<String[]> arc = find(find(data, "E0").get(0)[1], "8A");
            boolean approved = !arc.isEmpty() && arc.get(0)[1].equals("3030");
            reply("0000" + tlv("E1", "9F2701" + (approved ? "40" : "00") + tlv("9F26", cryptogram(chip + approved))));
        } else if (code.equals("D4")) {
            reply(pin == null ? "E00B" : "0000" + tlv("E1", tlv("DFAE04", pinBlock()) + tlv("DFAE05", ksn())));
        } else if (code.equals("D5")) {
            if (waiting) reply("E009");
            waiting = false;
            reply("0000");
        } else if (code.equals("A1")) {
            selected = new String(bytes(data.substring(2, data.length() - 2)));
            if (data.startsWith("01")) files.put(selected, new byte[0]);
            reply(files.containsKey(selected) ? "0000" : "E00A");
        } else if (code.equals("A2")) {
            reply("0000" + hex(files.get(selected)));
        } else if (code.equals("A3")) {
            files.put(selected, bytes(data.substring(4)));
            reply("0000");
        } else if (code.equals("E8")) {
            reply("0000" + sha1(config.get(Integer.parseInt(data))));
        } else if (code.equals("E9")) {
            config.put(Integer.parseInt(data.substring(0, 2)), data.substring(2));
            reply("0000");
        } else if (code.equals("A4") || code.equals("A5") || code.equals("F8")) {
            reply("0000");
        } else {
            reply("E00A");
        }
    }

    /** The status word and data in a frame: length (2 bytes), payload, LRC. */
    private synchronized void reply(String payload) throws IOException {
        byte[] p = bytes(payload);
        byte[] f = new byte[p.length + 3];
        f[0] = (byte) ((p.length + 1) >> 8);
        f[1] = (byte) (p.length + 1);
        System.arraycopy(p, 0, f, 2, p.length);
        for (byte b : p) f[f.length - 1] ^= b;
        out.write(f);
        out.flush();
    }
}
