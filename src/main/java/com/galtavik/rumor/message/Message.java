/*
 * Holds one routed message (addresses, optional string params, payload bytes, type and version)
 * and converts it to and from a length-prefixed binary frame in MINA IoBuffers. encode first
 * builds the address and param sections through encodeArray and encodeMap. It then writes a 4-byte
 * payload length, one byte each for version, reserved and type, the two sections and the raw
 * payload. decode reads the same layout back, subtracting each consumed field from the declared
 * length until only the payload remains, and returns null for frames or fields over its size
 * limits. decodeArray and decodeMap each read one section on its own.
 */
package com.galtavik.rumor.message;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import org.apache.mina.core.buffer.IoBuffer;

public class Message {
    private static final Logger LOG = Logger.getLogger(Message.class);

    /**
     * Routing addresses. Both a null array and null entries are allowed, and encodeArray writes
     * only the non-null entries.
     */
    private String addressId[];
    /**
     * Null rather than empty whenever the supplied payload had no bytes, so getData returns null
     * for an empty body.
     */
    private byte[] data;
    /**
     * Written as a single unsigned byte, so only values 0 to 255 survive encoding.
     */
    private short messageType;
    /**
     * Optional header pairs; encode treats null the same as an empty map.
     */
    private ConcurrentHashMap<String, String> params;
    /**
     * Also a single unsigned byte on the wire; constructors that take no version leave it at 0.
     */
    private short version;

    public int getVersion() {
        return version;
    }

    public ConcurrentHashMap<String, String> getParams() {
        return params;
    }

    public void setParams(ConcurrentHashMap<String, String> params) {
        this.params = params;
    }

    /**
     * String payloads are converted with the platform default charset; an empty string leaves data
     * null.
     */
    public Message(String addressId, String data, short messageType){
        this.addressId = new String[1];
        this.addressId[0] = addressId;
        this.messageType = messageType;
        if (data.getBytes().length > 0){
            this.data = data.getBytes();
        }
    }

    public Message(String addressId[], String data, short messageType){
        this.addressId = addressId;
        this.messageType = messageType;
        if (data.getBytes().length > 0){
            this.data = data.getBytes();
        }
    }

    /**
     * A zero-length array also leaves data null, while a null array throws NullPointerException at
     * data.length.
     */
    public Message(String addressId[], byte[] data, short messageType, ConcurrentHashMap<String, String> params){
        this.addressId = addressId;
        if (data.length > 0){
            this.data = data;
        }
        this.messageType = messageType;
        this.params = params;
    }

    public Message(String addressId[], short messageType){
        this.addressId = addressId;
        this.messageType = messageType;
    }

    public Message(short messageType){
        this.messageType = messageType;
    }

    public Message(String[] addressId, byte[] data, short messageType) {
        this.addressId = addressId;
        if (data.length > 0){
            this.data = data;
        }
        this.messageType = messageType;
    }

    public Message(String addressId, byte[] data, short messageType) {
        this.addressId = new String[1];
        this.addressId[0] = addressId;
        if (data.length > 0){
            this.data = data;
        }
        this.messageType = messageType;
    }

    public Message(String addressId, String data, short messageType, ConcurrentHashMap<String, String> params){
        this.addressId = new String[1];
        this.addressId[0] = addressId;
        this.messageType = messageType;
        if (data.getBytes().length > 0){
            this.data = data.getBytes();
        }
        this.params = params;
    }

    public Message(String addressId[], String data, short messageType, ConcurrentHashMap<String, String> params){
        this.addressId = addressId;
        this.messageType = messageType;
        if (data.getBytes().length > 0){
            this.data = data.getBytes();
        }
        this.params = params;
    }
    public Message(String addressId[], String data, short messageType, ConcurrentHashMap<String, String> params, short version){
        this.addressId = addressId;
        this.messageType = messageType;
        if (data.getBytes().length > 0){
            this.data = data.getBytes();
        }
        this.params = params;
        this.version = version;
    }

    public Message(String addressId[], short messageType, ConcurrentHashMap<String, String> params){
        this.addressId = addressId;
        this.messageType = messageType;
        this.params = params;
    }

    /**
     * The int version is narrowed to short, and encode writes only its low byte.
     */
    public Message(String[] addressId, byte[] data, short messageType, ConcurrentHashMap<String, String> params, int version) {
        this.addressId = addressId;
        if (data.length > 0){
            this.data = data;
        }
        this.messageType = messageType;
        this.params = params;
        this.version = (short) version;
    }

    /**
     * Measures whatever string is passed in, not this message's addresses. The result is the byte
     * count in the default charset, which can exceed the character count for non-ASCII text.
     */
    public Integer getAddressIdLength(String address){
        return address.getBytes().length;
    }

    public short getMessageType() {
        return messageType;
    }

    public byte[] getData(){
        return data;
    }

    /**
     * Encodes the given string with the default charset; it does not read this message's
     * addresses.
     */
    public byte[] getIndividualAddressId(String address){
        return address.getBytes();
    }

    public String[] getAddressId(){
        return addressId;
    }

    /**
     * Sums the byte lengths of only the non-null entries, matching the entries encodeArray writes.
     */
    private static Integer getAddressLengthTotal(String[] data){
        Integer addressLengthTotal = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != null){
                addressLengthTotal += data[i].getBytes().length;
            }
        }
        return addressLengthTotal;
    }

    /**
     * Sums key and value byte lengths over every entry; encodeMap adds the 4 length bytes per
     * entry separately.
     */
    private static Integer getAddressLengthTotal(ConcurrentHashMap<String, String> data){
        Integer addressLengthTotal = 0;
        Iterator<Map.Entry<String, String>> dataIt = data.entrySet().iterator();
        while (dataIt.hasNext()){
            Map.Entry<String, String> currentEntry = dataIt.next();
            addressLengthTotal += currentEntry.getKey().getBytes().length;
            addressLengthTotal += currentEntry.getValue().getBytes().length;
        }
        return addressLengthTotal;
    }

    /*
     *                 0               1               2               3
     *            0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *           +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * 32 bits   |                     Payload Length                            |
     *           +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *  8 bit    |    Version    |   Reserved    |   Message Type|  # of Address |
     *           +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *           |                          Address List                         |
     *           +                                                               +
     *           |                           .  .  .                             |
     *           +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ Optional
     *  8 bit    |  # of key,    |
     *           | value pairs   |
     *           +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *           |                          key,value pairs                      |
     *           +                                                               +
     *           |                           .  .  .                             |
     *           +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ Optional
     *  Nbits    |                            Payload                            |
     *           +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     */
    public IoBuffer encode() {
        // All lengths are in bytes. reservedLength covers the version and reserved bytes, while
        // the address and param counts sit inside their section buffers.
        Integer lengthHeaderLength = 4;
        Integer reservedLength = 2;
        Integer messageTypeLength = 1;

        Integer dataLength = 0;

        if (getData() != null){
            if (getData().length > 0){
                dataLength = getData().length;
            }
        }
        IoBuffer addressBuffer = encodeArray(addressId);
        IoBuffer paramsBuffer = encodeMap(params);

        // Example: one address "ab", no params and a 2-byte payload give an address section of
        // 1+2+2=5 and a param section of 1. So payloadLength = 2+1+5+1+2 = 11 and the frame is 15
        // bytes.
        Integer payloadLength = reservedLength + messageTypeLength + addressBuffer.capacity() + paramsBuffer.capacity() + dataLength;
        Integer bufferSize = lengthHeaderLength + payloadLength;
        // Heap buffers are needed because the sections are copied through array(), which a direct
        // buffer does not expose; this setting is global to IoBuffer.
        IoBuffer.setUseDirectBuffer(false);
        IoBuffer buffer = IoBuffer.allocate(bufferSize);
        // The length counts every byte after these 4, which is the total decode subtracts from.
        buffer.putUnsignedInt(payloadLength);
        buffer.putUnsigned(version);// version
        buffer.putUnsigned(0);// reserved
        // can pad the future reserved bits here
        buffer.putUnsigned(messageType);
        // array() returns the whole backing array, which is correct only because each section was
        // allocated at exactly the size it was filled to.
        buffer.put(addressBuffer.array());
        buffer.put(paramsBuffer.array());
        if (getData() != null) {
            buffer.put(getData());
        }
        // Flipping sets the limit to the bytes written and rewinds, so the frame reads from its
        // start.
        buffer.flip();
        return buffer;
    }

    /**
     * Reads one frame from the buffer's current position and advances it. Returns null for a
     * declared length above 65535 or for any address, key or value longer than 1023 bytes.
     */
    public static Message decode (IoBuffer buffer) {
        long length = buffer.getUnsignedInt();
        if (length > 65535) { // Dont process large packets
            return null;
        }
        short version = buffer.getUnsigned();
        buffer.getUnsigned(); // reserved
        // The four subtractions below total 4 bytes, matching the version, reserved, message type
        // and address count bytes read before the address list.
        long dataLength = length;
        dataLength = dataLength - 1; // for byte flag
        dataLength = dataLength - 2; // for 2 bytes reserved
        dataLength = dataLength - 1; // for byte messagetype
        short messageType = buffer.getUnsigned();
        // A count of 0 leaves addresses null rather than an empty array.
        int numberofAddresses = buffer.getUnsigned(); // for numberof addresses
        String[] addresses = null;
        if (numberofAddresses > 0) {
            addresses = new String[numberofAddresses];
            for (int i = 0; i < numberofAddresses; i++) {
                int individualAddressLength = buffer.getUnsignedShort(); // for length of an address
                if (individualAddressLength > 1023) {
                    LOG.error("Lenght of an address in the message was more than 1023 bytes");
                    return null;
                }
                byte[] individualAddressBytes = new byte[individualAddressLength];
                buffer.get(individualAddressBytes);
                addresses[i] = new String(individualAddressBytes);
                // Each address costs its bytes plus its 2-byte length prefix.
                dataLength = dataLength - individualAddressLength;
                dataLength = dataLength - 2; // for 2 bytes to store length
            }
        }
        // Nothing follows the addresses; the message keeps the version read above.
        if (dataLength <= 0) {
            return new Message(addresses, new byte[0], messageType, null, version);
        }
        // Continuing the encode example: 11 - 4 = 7, minus 2 + 2 for "ab" leaves 3, and minus this
        // count byte leaves 2. With zero params, those 2 remaining bytes are read as the payload.
        dataLength = dataLength - 1; // for byte numberofparams
        int numberofparams = buffer.getUnsigned(); // for numberof params
        ConcurrentHashMap<String, String> paramsMap = null;
        // paramsMap stays null when the count is 0.
        if (numberofparams > 0) {
            paramsMap = new ConcurrentHashMap<String, String>();
            for (int i = 0; i < numberofparams; i++) {
                int individualKeyLength = buffer.getUnsignedShort(); // for length of an key
                if (individualKeyLength > 1023) {
                    LOG.error("Lenght of an param key in the message was more than 1023 bytes");
                    return null;
                }
                byte[] individualKeyBytes = new byte[individualKeyLength];
                buffer.get(individualKeyBytes);
                int individualValueLength = buffer.getUnsignedShort(); // for length of a value
                if (individualValueLength > 1023) {
                    LOG.error("Lenght of an param value in the message was more than 1023 bytes");
                    return null;
                }
                byte[] individualValueBytes = new byte[individualValueLength];
                buffer.get(individualValueBytes);
                // A repeated key overwrites the value stored for it earlier.
                paramsMap.put(new String(individualKeyBytes), new String(individualValueBytes));
                dataLength = dataLength - individualKeyLength;
                dataLength = dataLength - individualValueLength;
                dataLength = dataLength - 4; // for 2 bytes to store length of Key and 2 bytes to store length of Value
            }
        }
        if (dataLength <= 0) {
            // No payload bytes remain. As above, version is kept.
            return new Message(addresses, new byte[0], messageType, paramsMap, version);
        }
        // The int cast cannot overflow, since length was capped at 65535.
        byte[] dataBytes = new byte[(int)dataLength]; // for data bytes
        buffer.get(dataBytes);
        return new Message(addresses, dataBytes, messageType, paramsMap, version);
    }

    /**
     * Decodes starting from the first byte of the array.
     */
    public static Message decode(byte[] bytes) {
        IoBuffer buffer = IoBuffer.wrap(bytes);
        return decode (buffer);
    }

    /**
     * Writes a one-byte count, then for each non-null entry a 2-byte byte length and the bytes.
     * For example, {"a", null, "bc"} gives count 2, a 5-byte header and 3 content bytes, 8 bytes
     * in all. The returned buffer is full and not flipped, and encode reads it only through
     * array() and capacity().
     */
    public static IoBuffer encodeArray(String data[]) {
        if (data == null){
            data = new String[0];
        }
        int length = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != null) {
                length++;
            }
        }
        // Null entries are not written, so they take no length prefix either.
        Integer addressHeaderLength = 1 + length*2;
        Integer addressLengthTotal = getAddressLengthTotal(data);
        IoBuffer.setUseDirectBuffer(false);
        IoBuffer buffer = IoBuffer.allocate(addressHeaderLength + addressLengthTotal);
        buffer.putUnsigned(length);
        for (int i = 0; i < data.length; i++) {
            if (data[i] != null){
                buffer.putUnsignedShort(data[i].getBytes().length);
                buffer.put(data[i].getBytes());
            }
        }
        return buffer;
    }

    /**
     * Reads a standalone address section laid out as encodeArray writes it, without the 1023-byte
     * limit that decode applies. A zero count returns null instead of an empty array.
     */
    public static String[] decodeArray(byte[] bytes){
        IoBuffer buffer = IoBuffer.wrap(bytes);
        int numberofAddresses = buffer.getUnsigned(); // for numberof addresses
        String[] addresses = new String[numberofAddresses];
        for (int i = 0; i < numberofAddresses; i++) {
            int individualAddressLength = buffer.getUnsignedShort(); // for length of an address
            byte[] individualAddressBytes = new byte[individualAddressLength];
            buffer.get(individualAddressBytes);
            addresses[i] = new String(individualAddressBytes);
        }
        if (addresses.length == 0) {return null;}
        return addresses;
    }

    /**
     * Writes a one-byte entry count, then for each entry a 2-byte key length, the key bytes, a
     * 2-byte value length and the value bytes, in the map's iteration order.
     */
    private IoBuffer encodeMap(ConcurrentHashMap<String, String> paramsMap) {
        if (paramsMap == null){
            paramsMap = new ConcurrentHashMap<String, String>();
        }
        // Each entry adds 4 header bytes, two for each of its lengths.
        Integer addressHeaderLength = 1 + paramsMap.size()*4;
        Integer addressLengthTotal = getAddressLengthTotal(paramsMap);
        IoBuffer.setUseDirectBuffer(false);
        IoBuffer buffer = IoBuffer.allocate(addressHeaderLength + addressLengthTotal);
        buffer.putUnsigned(paramsMap.size());
        Iterator<Map.Entry<String, String>> dataIt = paramsMap.entrySet().iterator();
        while (dataIt.hasNext()){
            Map.Entry<String, String> currentEntry = dataIt.next();
            buffer.putUnsignedShort(currentEntry.getKey().getBytes().length);
            buffer.put(currentEntry.getKey().getBytes());
            buffer.putUnsignedShort(currentEntry.getValue().getBytes().length);
            buffer.put(currentEntry.getValue().getBytes());
        }
        return buffer;
    }

    /**
     * Reads a standalone param section. An empty result is returned as null, matching what decode
     * yields for a zero count.
     */
    public static ConcurrentHashMap<String, String> decodeMap(byte[] bytes){
        IoBuffer buffer = IoBuffer.wrap(bytes);
        int numberofEntries = buffer.getUnsigned(); // for number of entries
        ConcurrentHashMap<String, String> paramsMap = new ConcurrentHashMap<String, String>();
        for (int i = 0; i < numberofEntries; i++) {
            int currentKeyLength = buffer.getUnsignedShort(); // for length of a key
            byte[] currentKeyBytes = new byte[currentKeyLength];
            buffer.get(currentKeyBytes);
            int currentValueLength = buffer.getUnsignedShort(); // for length of a value
            byte[] currentValueBytes = new byte[currentValueLength];
            buffer.get(currentValueBytes);
            paramsMap.put(new String(currentKeyBytes), new String(currentValueBytes));
        }
        if (paramsMap.entrySet().size() == 0) {return null;}
        return paramsMap;
    }

    /**
     * Lists addresses and params, trimming each list's final ", ". The closing "]" is appended
     * only when data is present, and payload bytes are shown as text in the default charset.
     */
    @Override
    public String toString(){
        String returnMessage = "Message [addressId :  ";
        if (addressId != null) {
            for (int i = 0; i < addressId.length; i++){
                returnMessage = returnMessage + addressId[i] + ", ";
            }
            returnMessage = returnMessage.substring(0, returnMessage.length() - 2);
        }
        else {
            returnMessage = returnMessage + "null, ";
        }
        returnMessage = returnMessage + "; params : ";
        if (params != null) {
            Iterator<Map.Entry<String, String>> dataIt = params.entrySet().iterator();
            while (dataIt.hasNext()) {
                Map.Entry<String, String> currentEntry = dataIt.next();
                returnMessage = returnMessage + " key = " + currentEntry.getKey() + " value = " + currentEntry.getValue() + ", ";
            }
            returnMessage = returnMessage.substring(0, returnMessage.length() - 2);
        }
        else {
            returnMessage = returnMessage + "null, ";
        }
        if (data != null) {
            returnMessage = returnMessage + "; data " + new String(data) + "]";
        }
        return returnMessage;
    }
}
