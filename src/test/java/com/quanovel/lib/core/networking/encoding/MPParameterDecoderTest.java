/*
 * Every body that is not a complete MessagePack map, the empty body included, must make decode
 * throw DecoderFormatException; a normal return, or any other exception, fails the test.
 */
package com.quanovel.lib.core.networking.encoding;

import static org.junit.Assert.fail;

import org.apache.http.entity.ByteArrayEntity;
import org.junit.Test;

public class MPParameterDecoderTest {

    @Test
    public void replyThatIsNotAMessagePackMapThrows() {
        byte[][] bodies = { {}, // empty
                { (byte) 0x81, (byte) 0xa2, 'o' }, // a map cut short
                { (byte) 0x92, 1, 2 }, // an array
                { (byte) 0xc1 } }; // a byte MessagePack never uses
        for (byte[] body : bodies) {
            try {
                new MPParameterDecoder().decode(new ByteArrayEntity(body));
                fail();
            } catch (DecoderFormatException expected) {
            }
        }
    }
}
