package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An ADSAP2 conversation over an established (TLS) socket: the client side sends
 * requests and reads their replies, the server side reads requests and answers them.
 */
class Adsap2Session
{
    private final Socket socket;
    private DataInputStream in;
    private OutputStream out;

    Adsap2Session(Socket socket)
    {
        this.socket = socket;
    }

    void startSession() throws IOException
    {
        in = new DataInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    /** Client side: sends the request and returns the reply, which must be valid for it. */
    Adsap2Message performRequest(Adsap2Message request) throws IOException, ExceptionRequestFailed
    {
        send(request);
        Adsap2Message reply = Adsap2Message.readMessage(in);
        if (!request.isReplyValid(reply))
        {
            Trace.logError("Adsap2Session", "invalid reply " + reply.getCommandId() + " to request " + request.getCommandId());
            throw new ExceptionRequestFailed();
        }
        return reply;
    }

    /** Server side: reads one request and sends the handler's reply. */
    void processRequest(InterfaceAdsap2RequestHandler handler)
        throws IOException, ExceptionRequestFailed, ExceptionNotSupported
    {
        Adsap2Message request = Adsap2Message.readMessage(in);
        send(handler.handleRequest(socket.getInetAddress().getHostAddress(), request));
    }

    private void send(Adsap2Message message) throws IOException
    {
        byte[] data = message.toByteArray();
        if (data == null)
        {
            throw new IOException("cannot serialize ADSAP2 message " + message.getCommandId());
        }
        out.write(data);
        out.flush();
    }
}
