/*
 * Stand-in for the server that ClientAdapter talks to. It is no part of the library: a small working
 * replacement, for tests and tries, that speaks the library's Message protocol, one thread a client.
 * Start: java -cp target/classes:target/test-classes server.StubServer PORT VERSION CLIENT_LIMIT
 */
package server;

import com.obravan.libraries.common.network.ClientInfo;
import com.obravan.libraries.common.network.InternalClientToServerEvent;
import com.obravan.libraries.common.network.InternalServerToClientEvent;
import com.obravan.libraries.common.network.Message;
import com.obravan.libraries.common.network.MessageSocket;
import com.obravan.libraries.common.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class StubServer implements Runnable
{
    private ServerSocket serverSocket;
    private String version;
    private int clientLimit;
    private List<Connection> clients = new ArrayList<Connection>();
    
    public StubServer(int port, String version, int clientLimit) throws IOException
    {
        this.serverSocket = new ServerSocket(port);
        this.version = version;
        this.clientLimit = clientLimit;
    }
    
    public int getPort()
    {
        return serverSocket.getLocalPort();
    }
    
    public void run()
    {
        try
        {
            while(true)
            {
                new Thread(new Connection(serverSocket.accept())).start();
            }
        }
        catch (IOException e)
        {
            // the server socket was closed by stop()
        }
    }
    
    public void stop() throws IOException
    {
        serverSocket.close();
        for(Connection client : getClients())
        {
            client.send(new Message(InternalServerToClientEvent.END_SERVER_CONNECTION.toString()));
            client.socket.close();
        }
    }
    
    private List<Connection> getClients()
    {
        synchronized(clients)
        {
            return new ArrayList<Connection>(clients);
        }
    }
    
    private class Connection implements Runnable
    {
        private Socket socket;
        private ClientInfo info;
        
        Connection(Socket socket)
        {
            this.socket = socket;
        }
        
        synchronized void send(Message msg)
        {
            try
            {
                MessageSocket.writeMsg(socket.getOutputStream(), msg, false);
            }
            catch (IOException e)
            {
                // the client went away: its own thread forgets it
            }
        }
        
        public void run()
        {
            boolean mustClose = false;
            try
            {
                while(!mustClose)
                {
                    mustClose = analyze(MessageSocket.readMsg(socket.getInputStream(), false));
                }
            }
            catch (Exception e)
            {
                // the client went away
            }
            
            synchronized(clients)
            {
                clients.remove(this);
            }
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Log.error(StubServer.class, e);
            }
        }
        
        private boolean analyze(Message msg)
        {
            String type = msg.getType();
            
            if(type.equals(InternalServerToClientEvent.PING.toString()))
            {
                if(msg.getDetails() != null) send(new Message(InternalServerToClientEvent.PING.toString()));
            }
            else if(type.equals(InternalClientToServerEvent.NEW_CONNECTION.toString()))
            {
                if(!version.equals(msg.getVersion()))
                {
                    send(new Message(InternalServerToClientEvent.INVALID_VERSION.toString()));
                    return true;
                }
                synchronized(clients)
                {
                    if(clients.size() >= clientLimit)
                    {
                        send(new Message(InternalServerToClientEvent.CLIENT_LIMIT_EXCEEDED.toString()));
                        return true;
                    }
                    info = msg.getClientInfo();
                    clients.add(this);
                }
                send(new Message(InternalServerToClientEvent.CONNECTION_ACCEPTED.toString()));
            }
            else if(type.equals(InternalClientToServerEvent.NEW_MESSAGE.toString()))
            {
                Message out = new Message(InternalServerToClientEvent.NEW_MESSAGE.toString(), msg.getDetails(), msg.getClientInfo());
                
                for(Connection client : getClients())
                {
                    boolean named = false;
                    
                    if(msg.getDestinations() != null)
                    {
                        for(ClientInfo destination : msg.getDestinations())
                        {
                            if(destination.isSameClient(client.info)) named = true;
                        }
                    }
                    else if(msg.getDestinationStr() != null) named = client.info.getClientId().equals(msg.getDestinationStr());
                    else named = client != this;
                    
                    if(named) client.send(out);
                }
            }
            else if(type.equals(InternalClientToServerEvent.END_CONNECTION.toString())) return true;
            
            return false;
        }
    }
    
    public static void main(String[] args) throws IOException
    {
        final StubServer server = new StubServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                try
                {
                    server.stop();
                }
                catch (IOException e)
                {
                    Log.error(StubServer.class, e);
                }
            }
        });
        System.out.println("Stub server listening on port " + server.getPort() + ", version " + args[1] + ", at most " + args[2] + " clients");
        server.run();
    }
}
