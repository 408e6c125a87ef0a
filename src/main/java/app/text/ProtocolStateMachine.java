/*
 * Walks a header one block at a time. It skips 3 bytes, reads a flags byte and skips 6 more. Then
 * come optional parts, taken in order by flag bits: 4 gives a length-prefixed field, 8 and 16 give
 * zero-terminated fields, and 2 gives two final bytes. pending 0 marks the end.
 */
package app.text;

public class ProtocolStateMachine extends BlockBuffer {
    public int flags = 0;
    public int state = 100;

    public ProtocolStateMachine() {
        super();
        new ParserSupport();
        this.pending = 3;
        this.state = 100;
    }

    // Advances through the header fields; pending is the byte count the next block needs
    @Override
    public void onBlock(byte[] data, int offset, int length) {
        switch (this.state) {
            case 100:
                // The first 3 bytes are skipped unread; the next block is the single flags byte.
                this.state = 110;
                this.pending = 1;
                return;
            case 110:
                this.flags = data[offset];
                this.state = 120;
                this.pending = 6;
                return;
            case 120:
                // Flags are checked in the order 4, 8, 16, 2, so earlier parts always come first.
                if ((this.flags & 4) != 0) {
                    this.state = 130;
                    this.pending = 2;
                    return;
                } else if ((this.flags & 8) != 0) {
                    this.state = 140;
                } else if ((this.flags & 16) != 0) {
                    this.state = 150;
                } else if ((this.flags & 2) != 0) {
                    this.state = 160;
                    this.pending = 2;
                    return;
                } else {
                    this.pending = 0;
                    return;
                }
                break;
            case 130:
                // The length is little-endian: bytes 0x05 0x01 give 5 + 256 = 261. A length of 0
                // skips the field body.
                int len = (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
                if (len > 0) {
                    this.state = 131;
                    this.pending = len;
                    return;
                } else if ((this.flags & 8) != 0) {
                    this.state = 140;
                } else if ((this.flags & 16) != 0) {
                    this.state = 150;
                } else if ((this.flags & 2) != 0) {
                    this.state = 160;
                    this.pending = 2;
                    return;
                } else {
                    this.pending = 0;
                    return;
                }
                break;
            case 131:
                this.pending = 0;
                if ((this.flags & 8) != 0) {
                    this.state = 140;
                } else if ((this.flags & 16) != 0) {
                    this.state = 150;
                } else if ((this.flags & 2) != 0) {
                    this.state = 160;
                    this.pending = 2;
                    return;
                } else {
                    this.pending = 0;
                    return;
                }
                break;
            case 140:
                // The field is read one byte at a time: a non-zero byte returns with pending still
                // 1, and a zero byte ends the field.
                if (((byte) (data[offset] & 255)) == (byte) 0) {
                    if ((this.flags & 16) != 0) {
                        this.state = 150;
                        break;
                    } else if ((this.flags & 2) != 0) {
                        this.state = 160;
                        this.pending = 2;
                        return;
                    } else {
                        this.pending = 0;
                        return;
                    }
                }
                return;
            case 150:
                if (((byte) (data[offset] & 255)) == (byte) 0) {
                    if ((this.flags & 2) != 0) {
                        this.state = 160;
                        this.pending = 2;
                        return;
                    }
                    this.pending = 0;
                    return;
                }
                return;
            case 160:
                this.pending = 0;
                return;
            default:
                return;
        }
        // Paths that break enter state 140 or 150, which read single bytes.
        this.pending = 1;
    }
}
