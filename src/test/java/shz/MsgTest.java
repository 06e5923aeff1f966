/*
 * Tests the message types and PRException: how failures are thrown, turned into responses and
 * chosen from exception types.
 */
package shz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import shz.msg.ClientFailure;
import shz.msg.FailureMsg;
import shz.msg.ServerFailure;
import shz.msg.ServerFailureMsg;
import shz.msg.Success;
import shz.msg.SuccessMsg;

class MsgTest {

    @Test
    void failuresBecomeResponses() {
        AtomicReference<PRException> seen = new AtomicReference<>();
        PRException e = assertThrows(PRException.class, () -> ClientFailure.NOT_FOUND.requireNon(true));
        // exceptionCaught hands the exception to the consumer first, then answers with the code
        // and text of NOT_FOUND, 404.
        Response<Void> response = e.exceptionCaught(seen::set);
        assertSame(e, seen.get());
        assertEquals(404, response.code());
        assertEquals("资源不存在", response.msg());

        // The format "n=%d" with 5 gives "n=5".
        PRException formatted = assertThrows(PRException.class, () -> ServerFailureMsg.requireNon(true, "n=%d", 5));
        assertEquals("n=5", formatted.getMessage());
        // A false condition throws nothing.
        ServerFailureMsg.requireNon(false, "never");
        // Any server message with code 500 is answered as the internal error.
        assertEquals(ServerFailure.INTERNAL_ERROR.msg(), formatted.exceptionCaught(x -> { }).msg());

        FailureMsg custom = FailureMsg.fail(418, "teapot");
        // A custom code such as 418 survives as is.
        assertEquals(418, PRException.of(custom).exceptionCaught(x -> { }).code());
        assertFalse(custom.isOk());

        SuccessMsg ok = SuccessMsg.ok("done");
        assertTrue(ok.isOk());
        assertEquals(200, ok.code());
        assertEquals("done", ok.msg());
        assertEquals(201, Success.CREATED.code());
        assertEquals(400, ClientFailure.MISSING_ID.code());
    }

    @Test
    void causesMapToMessages() {
        // fail(Throwable) maps exception types to fixed messages, looking through
        // InvocationTargetException to its cause.
        assertSame(ServerFailure.NumberFormatException, FailureMsg.fail(new NumberFormatException()));
        assertSame(ServerFailure.IllegalArgumentException,
                FailureMsg.fail(new InvocationTargetException(new IllegalArgumentException())));
        assertSame(ServerFailure.StringIndexOutOfBoundsException, FailureMsg.fail(new StringIndexOutOfBoundsException()));
        assertSame(ServerFailure.GATEWAY_TIMEOUT, FailureMsg.fail(new TimeoutException()));
        // null maps to INTERNAL_ERROR.
        assertSame(ServerFailure.INTERNAL_ERROR, FailureMsg.fail((Throwable) null));
        // Unmapped exceptions keep their own message, or without one a text naming the test class.
        assertEquals("boom", FailureMsg.fail(new RuntimeException("boom")).msg());
        assertTrue(FailureMsg.fail(new RuntimeException()).msg().contains("MsgTest"));

        PRException wrapped = PRException.of(ClientFailure.FORBIDDEN);
        // Wrapping a PRException returns it unchanged, also inside an InvocationTargetException;
        // of() and of(null) give one shared instance.
        assertSame(wrapped, PRException.of(wrapped));
        assertSame(ClientFailure.FORBIDDEN, PRException.of(new InvocationTargetException(wrapped)).msg());
        assertSame(PRException.of(), PRException.of((Throwable) null));
    }
}
