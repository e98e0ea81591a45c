/*
 * Integration tests of ClientAdapter against a StubServer that is started on a free port before
 * each test, accepting version VERSION and at most three clients, and stopped after each test.
 * Events and relayed messages arrive on other threads, so the helpers poll an adapter's queue
 * instead of reading it once. The tests cover handshake outcomes, the four ways of addressing a
 * message, disconnecting and reconnecting, server shutdown, metering, ping latency and
 * MessageSocket's wire format.
 */
package com.obravan.libraries.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StubServer;

public class ClientAdapterTest
{
    private static final String VERSION = "1.0";
    private StubServer server;
    
    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, read back with getPort(); the limit of 3 is
        // what the handshake test fills.
        server = new StubServer(0, VERSION, 3);
        // run() blocks in its accept loop, so it gets its own thread.
        new Thread(server).start();
    }
    
    @After
    public void stopServer() throws Exception
    {
        // Closing the listening socket ends run()'s loop, and connected clients are sent
        // END_SERVER_CONNECTION.
        server.stop();
    }
    
    /**
     * Starts the connection without waiting; callers poll the queue for the outcome.
     */
    private ClientAdapter adapter(int port, String version) throws Exception
    {
        Thread.sleep(2); // a ClientInfo's id is its address and the millisecond it was made
        ClientAdapter adapter = new ClientAdapter("localhost", port, version);
        adapter.connect();
        return adapter;
    }
    
    private ClientAdapter connected() throws Exception
    {
        ClientAdapter adapter = adapter(server.getPort(), VERSION);
        // Assumes CONNECTION_SUCCESSFUL is the first thing queued after a good handshake.
        assertEquals(NetworkEvent.Type.CONNECTION_SUCCESSFUL.toString(), next(adapter).getType());
        return adapter;
    }
    
    private static Message next(NetworkAdapter adapter) throws Exception
    {
        // 1000 tries of 10 ms give each message about 10 s to arrive.
        for(int i = 0; i < 1000; i++)
        {
            Message msg = adapter.getNextMessage();
            if(msg != null) return msg;
            Thread.sleep(10);
        }
        fail("nothing arrived");
        return null;
    }
    
    private static String text(Message msg)
    {
        return ((StringMessage)msg.getDetails()).getText();
    }
    
    private static void awaitClosed(ClientAdapter adapter) throws Exception
    {
        // Waits up to about 5 s for the adapter to close after its last event.
        for(int i = 0; i < 500 && adapter.isOpen(); i++) Thread.sleep(10);
        assertFalse(adapter.isOpen());
    }
    
    @Test
    public void handshakeIsAcceptedOrRefused() throws Exception
    {
        assertTrue(connected().isOpen());
        // The refused client is never added on the server, so it does not count toward the limit.
        assertEquals(NetworkEvent.Type.INVALID_VERSION.toString(), next(adapter(server.getPort(), "0.9")).getType());
        connected();
        connected();
        // The first test client plus two more make three, the limit, so a fourth valid client is
        // refused.
        assertEquals(NetworkEvent.Type.CLIENT_LIMIT_EXCEEDED.toString(), next(adapter(server.getPort(), VERSION)).getType());
        
        // Binding and closing at once yields a port nothing listens on, so connecting fails with
        // SOCKET_ERROR.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(NetworkEvent.Type.SOCKET_ERROR.toString(), next(adapter(closed.getLocalPort(), VERSION)).getType());
    }
    
    @Test
    public void messagesReachOnlyTheClientsTheyName() throws Exception
    {
        ClientAdapter a = connected();
        ClientAdapter b = connected();
        ClientAdapter c = connected();
        
        a.sendMessageTo(new StringMessage("list"), Arrays.asList(b.getClientInfo()));
        a.sendMessageTo(new StringMessage("info"), c.getClientInfo());
        a.sendMessageTo(new StringMessage("id"), b.getClientInfo().getClientId());
        // b should get "list", "id" and "all"; c should get "info" and "all"; a should not get its
        // own broadcast.
        a.sendMessage(new StringMessage("all"));
        
        Message msg = next(b);
        assertEquals(InternalServerToClientEvent.NEW_MESSAGE.toString(), msg.getType());
        // The server stamps the sender's ClientInfo on each relayed message.
        assertTrue(a.getClientInfo().isSameClient(msg.getClientInfo()));
        assertEquals("list", text(msg));
        assertEquals("id", text(next(b)));
        assertEquals("all", text(next(b)));
        assertEquals("info", text(next(c)));
        assertEquals("all", text(next(c)));
        
        c.sendMessage(new StringMessage("end"));
        // c's broadcast reaches a, which sent nothing to itself before, so "end" is its first
        // message.
        assertEquals("end", text(next(a)));
    }
    
    @Test
    public void disconnectFreesTheClientsPlace() throws Exception
    {
        connected();
        connected();
        ClientAdapter c = connected();
        // With three clients the limit is full, so the reconnect below succeeds only if the server
        // let c's place go.
        c.disconnect();
        assertEquals(NetworkEvent.Type.DISCONNECT_SUCCESSFUL.toString(), next(c).getType());
        awaitClosed(c);
        
        c.connect();
        assertEquals(NetworkEvent.Type.CONNECTION_SUCCESSFUL.toString(), next(c).getType());
    }
    
    @Test
    public void serverGoingDownClosesTheConnection() throws Exception
    {
        ClientAdapter a = connected();
        // stop() sends END_SERVER_CONNECTION, which the adapter queues as SERVER_GOING_DOWN before
        // it closes.
        server.stop();
        assertEquals(NetworkEvent.Type.SERVER_GOING_DOWN.toString(), next(a).getType());
        awaitClosed(a);
    }
    
    @Test
    public void loadAndMeteredSizeCountWhatIsSentAndRead() throws Exception
    {
        ClientAdapter a = connected();
        ClientAdapter b = connected();
        a.setMeteredConnection(true);
        b.setMeteredConnection(true);
        a.sendMessage(new StringMessage("metered"));
        
        Message received = next(b);
        // Rebuilds the NEW_MESSAGE that a sent, with its ClientInfo, to learn its size on the
        // wire.
        int size = MessageSocket.getMessageSize(new Message(InternalClientToServerEvent.NEW_MESSAGE.toString(), received.getDetails(), a.getClientInfo()));
        // These checks are lower bounds, so other traffic counted besides this message does not
        // break them.
        assertTrue(b.getMeteredSize() >= MessageSocket.getMessageSize(received));
        assertTrue(a.getMeteredSize() >= size);
        assertTrue(a.getMessageLoad() >= 2);
    }
    
    @Test
    public void pingRoundTripSetsLatency() throws Exception
    {
        ClientAdapter adapter = new ClientAdapter("localhost", server.getPort(), VERSION);
        // A bare MessageSocket run on its own thread, without connect(), isolates the ping
        // exchange.
        MessageSocket socket = new MessageSocket(adapter, new ClientInfo("localhost", server.getPort()));
        // -1 marks "no reply yet"; any value of 0 or more shows that a ping reply was read and
        // timed.
        socket.setNetworkLatency(-1);
        new Thread(socket).start();
        // Waits up to about 8 s for the reply.
        for(int i = 0; i < 800 && socket.getNetworkLatency() < 0; i++) Thread.sleep(10);
        socket.disconnect();
        assertTrue(socket.getNetworkLatency() >= 0);
    }
    
    @Test
    public void messageSurvivesWriteAndRead() throws Exception
    {
        ClientInfo sender = new ClientInfo("sender");
        ClientInfo destination = new ClientInfo("destination", 7);
        Message msg = new Message(InternalClientToServerEvent.NEW_MESSAGE.toString(), new StringMessage("hi"), sender, Arrays.asList(destination));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageSocket.writeMsg(out, msg, true);
        // getMessageSize must equal the exact byte count that writeMsg produces for the same
        // message.
        assertEquals(MessageSocket.getMessageSize(msg), out.size());
        
        Message read = MessageSocket.readMsg(new ByteArrayInputStream(out.toByteArray()), true);
        assertEquals(msg.getType(), read.getType());
        assertEquals("hi", text(read));
        // Read-back clients are compared with isSameClient, not by object identity.
        assertTrue(sender.isSameClient(read.getClientInfo()));
        assertEquals(1, read.getDestinations().size());
        assertTrue(destination.isSameClient(read.getDestinations().get(0)));
        
        // a class outside the protocol is refused before it is made
        out = new ByteArrayOutputStream();
        // A plain serialized java.io.File, a class outside the message protocol.
        new ObjectOutputStream(out).writeObject(new File("other"));
        try
        {
            MessageSocket.readMsg(new ByteArrayInputStream(out.toByteArray()), true);
            fail();
        }
        catch(InvalidClassException expected)
        {
        }
    }
}
