package cmb.netpayment;

// ReadByteStream 读入的一个缓存块：buf 中前 size 个字节有效
class mybuf {
    byte[] buf;
    int size;

    /**
     * Keeps the caller's array itself, not a copy.
     */
    mybuf(byte[] buf, int size) {
        this.buf = buf;
        this.size = size;
    }
}
