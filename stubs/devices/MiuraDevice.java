package devices;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Miura card reader (a device) at the far end of the Bluetooth serial link that
 * com.velsafen.sdk.ReaderMiura drives: it answers the commands that class describes and the file
 * commands of key injection and update (SELECT, READ/UPDATE BINARY, stream write, configuration).
 * A run or test attaches it to the link's two streams, then swipes a card (tracks 1 and 2),
 * inserts or taps one (the chip's TLV, hex; "" is a chip that cannot be read). The chip's data
 * goes out with the reader's KSN (DFAE03) and the card data (DFAE02, not encrypted); the card
 * approves when the issuer's 8A is "00"; the PIN pad answers with {@link #pin}. For key injection
 * it holds an RSA key of its own, whose certificate is its temporary key-load certificate.
 */
public class MiuraDevice extends SerialReaderDevice {

    /** Text on the reader's display ("" = idle screen). */
    public volatile String display = "";

    private final String model;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> config = new LinkedHashMap<String, String>();
    private String card, tapped, selected = "";
    private String amount = "000000000000";
    private boolean waitingTap;

    public MiuraDevice(String model) {
        super("FFFF9876543210E");
        this.model = model;
        for (String f : new String[] { "suggested-iksn.txt", "prod-sign.crt", "terminal.crt" }) {
            files.put(f, (model + " " + f).getBytes());
        }
        files.put("temp-keyload.crt", certificate("CN=" + model + " temp-keyload", keyLoadKey));
        config.put("emv.cfg", "Miura-V1-0");
        config.put("ctls.cfg", "Miura-V1-0");
    }

    boolean serve() throws IOException {
        byte[] head = read(3);
        byte[] apdu = read(head[2] & 0xff);
        read(1);
        return command(hex(apdu));
    }

    public synchronized void swipe(String track1, String track2) throws IOException {
        String t2 = track2.replaceAll("[;?]", "");
        String pan = t2.split("=")[0];
        String masked = ";" + pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*")
                + pan.substring(pan.length() - 4) + "=" + t2.split("=")[1].substring(0, 7) + "?";
        frames(0x40, tlv("E1", tlv("48", "0400") + tlv("DFAE02", hex(track2.getBytes()))
                + tlv("DFAE03", ksn()) + tlv("DFAE22", hex(masked.getBytes()))) + "9000");
    }

    public synchronized void insert(String tlv) throws IOException {
        card = tlv;
        frames(0x40, tlv("E1", tlv("48", tlv.isEmpty() ? "0100" : "0300")) + "9000");
    }

    public synchronized void remove() throws IOException {
        card = null;
        frames(0x40, tlv("E1", tlv("48", "0000")) + "9000");
    }

    public synchronized void tap(String tlv) throws IOException {
        tapped = tlv;
        if (waitingTap) sendTap();
    }

    private void sendTap() throws IOException {
        waitingTap = false;
        frames(0x40, tlv("E1", tapped + "9F390107" + arqc(tapped)) + "9000");
        tapped = null;
    }

    private synchronized boolean command(String apdu) throws IOException {
        String cmd = apdu.substring(0, 4), p1 = apdu.substring(4, 6);
        String data = apdu.length() > 10 ? apdu.substring(10) : "";
        if (cmd.equals("D000")) {
            if (p1.equals("01")) {
                out.close();
                return false;
            }
            reply(entry(model, "1.0") + entry("M000-MPI", "1.55") + entry("M000-OS", "7.5") + "9000");
        } else if (cmd.equals("D001")) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> e : config.entrySet()) b.append(entry(e.getKey(), e.getValue()));
            reply(b + "9000");
        } else if (cmd.equals("D201")) {
            display = new String(bytes(data));
            reply("9000");
        } else if (cmd.equals("D0FF")) {
            waitingTap = false;
            reply("9000");
        } else if (cmd.equals("EEE0") || cmd.equals("EEE2")) {
            reply("9000");
        } else if (cmd.equals("00A4")) {
            selected = new String(bytes(data));
            if (!files.containsKey(selected)) files.put(selected, new byte[0]);
            reply(tlv("6F", tlv("80", String.format("%04X", files.get(selected).length)) + tlv("83", "00")) + "9000");
        } else if (cmd.equals("00B0")) {
            byte[] f = files.get(selected);
            int offset = Integer.parseInt(apdu.substring(4, 8), 16), n = Integer.parseInt(apdu.substring(8, 10), 16);
            reply(hex(f).substring(Math.min(2 * offset, 2 * f.length), Math.min(2 * (offset + n), 2 * f.length)) + "9000");
        } else if (cmd.equals("00D6")) {
            store(Integer.parseInt(apdu.substring(4, 8), 16), bytes(data));
            reply("9000");
        } else if (cmd.equals("00D7")) {
            int offset = Integer.parseInt(apdu.substring(22, 28), 16), n = Integer.parseInt(apdu.substring(36, 42), 16);
            store(offset, read(n));
            reply("9000");
        } else if (cmd.equals("DED1") && p1.equals("01")) {
            waitingTap = true;
            reply("9000");
            if (tapped != null) sendTap();
        } else if (cmd.equals("DED1")) {
            List<String[]> apps = find(card == null ? "" : card, "9F06", "50");
            if (card == null) reply("9F08");
            else if (card.isEmpty()) reply("9F06");
            else if (apps.size() > 2) reply(join(apps) + "9001"); // more than one AID (9F06) with its label (50)
            else reply(tlv("E1", card + cardData(card)) + "9000");
        } else if (cmd.equals("DED2")) {
            reply(card == null ? "9F08" : tlv("E1", card + cardData(card)) + "9000");
        } else if (cmd.equals("DED3")) {
            amount = value(data, "9F02");
            reply(card == null ? "9F08" : tlv("E1", card + arqc(card)) + "9000");
        } else if (cmd.equals("DED4")) {
            boolean approved = "3030".equals(value(data, "8A"));
            reply(tlv("E1", tlv("9F27", approved ? "40" : "00") + tlv("9F26", cryptogram(card + approved))) + "9000");
        } else if (cmd.equals("DED5")) {
            reply(pin == null ? "9F07" : tlv("E1", tlv("DFAE04", pinBlock()) + tlv("DFAE05", ksn())) + "9000");
        } else {
            reply("6D00");
        }
        return true;
    }

    private String cardData(String chip) {
        return tlv("DFAE02", chip) + tlv("DFAE03", ksn());
    }

    /** First cryptogram; with online PIN as the card's CVM (9F34 = 02) the PIN pad asks for it. */
    private String arqc(String chip) {
        String pinData = onlinePin(chip);
        return cardData(chip) + tlv("9F02", amount) + tlv("9F27", "80") + tlv("9F26", cryptogram(chip + amount)) + pinData;
    }

    private static String entry(String name, String version) {
        return tlv("ED", tlv("DF0D", hex(name.getBytes())) + tlv("DF7F", hex(version.getBytes())));
    }

    private void store(int offset, byte[] data) {
        byte[] f = files.get(selected);
        byte[] n = new byte[Math.max(f.length, offset + data.length)];
        System.arraycopy(f, 0, n, 0, f.length);
        System.arraycopy(data, 0, n, offset, data.length);
        files.put(selected, n);
    }

    /** Replies, split in frames of at most 255 bytes; PCB bit 01 marks that more follow. */
    private void reply(String payload) throws IOException {
        frames(0x00, payload);
    }

    private synchronized void frames(int pcb, String payload) throws IOException {
        byte[] p = bytes(payload);
        int off = 0;
        do {
            int n = Math.min(255, p.length - off);
            byte[] f = new byte[n + 4];
            f[0] = 1;
            f[1] = (byte) (pcb | (off + n < p.length ? 1 : 0));
            f[2] = (byte) n;
            System.arraycopy(p, off, f, 3, n);
            for (int i = 0; i < n + 3; i++) f[n + 3] ^= f[i];
            out.write(f);
            out.flush();
            off += n;
        } while (off < p.length);
    }

    /** A tag's value inside the command's template E0. */
    private static String value(String data, String tag) {
        List<String[]> template = find(data, "E0");
        List<String[]> found = template.isEmpty() ? template : find(template.get(0)[1], tag);
        return found.isEmpty() ? "" : found.get(0)[1];
    }
}
