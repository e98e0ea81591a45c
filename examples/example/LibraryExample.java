/*
 * A short example of the library from the caller's side: sorting, then two clients talking through a server.
 * Start the stub server first (see the README), then:
 * java -cp target/classes:target/test-classes example.LibraryExample HOST PORT VERSION
 */
package example;

import com.obravan.libraries.common.collection.CollectionSorts;
import com.obravan.libraries.common.collection.SortComparatorNumSuffix;
import com.obravan.libraries.common.collection.Sortable;
import com.obravan.libraries.common.network.ClientAdapter;
import com.obravan.libraries.common.network.Message;
import com.obravan.libraries.common.network.NetworkEvent;
import com.obravan.libraries.common.network.StringMessage;

import java.util.ArrayList;
import java.util.List;

public class LibraryExample
{
    private static class Item implements Sortable
    {
        private String name;
        
        Item(String name)
        {
            this.name = name;
        }
        
        public String getSortField()
        {
            return name;
        }
        
        public String toString()
        {
            return name;
        }
    }
    
    /**
     * Drains the adapter's queue until getNextMessage returns null; a NetworkEvent carries only
     * its type, while any other message is expected to carry a StringMessage as details and a
     * sender ClientInfo.
     */
    private static void printQueue(String name, ClientAdapter adapter)
    {
        Message msg = adapter.getNextMessage();
        while(msg != null)
        {
            if(msg instanceof NetworkEvent) System.out.println(name + ": event " + msg.getType());
            else System.out.println(name + ": " + msg.getType() + " \"" + ((StringMessage)msg.getDetails()).getText() + "\" from " + msg.getClientInfo().getClientId());
            msg = adapter.getNextMessage();
        }
    }
    
    public static void main(String[] args) throws Exception
    {
        List<Item> items = new ArrayList<Item>();
        // Names that mix an accented letter, case and numeric suffixes, so the two sorts below
        // print different orders.
        for(String name : new String[] { "Lab10", "école", "Laba1", "Lab2", "Eau", "Lab" }) items.add(new Item(name));
        // As CollectionSortsTest expects, the default order ignores accents and case, so "école"
        // sorts as "ecole" after "Eau", and "Lab10" comes before "Lab2" by plain character order.
        System.out.println("sortAsc: " + CollectionSorts.sortAsc(items));
        // With SortComparatorNumSuffix the trailing number is compared as a number, so "Lab2"
        // comes before "Lab10", and "Laba1" still follows both.
        System.out.println("sortAsc with SortComparatorNumSuffix: " + CollectionSorts.sortAsc(items, new SortComparatorNumSuffix()));
        
        // The arguments are HOST, PORT and VERSION; the two clients must give the version the
        // server was started with, or the handshake is refused.
        ClientAdapter first = new ClientAdapter(args[0], Integer.parseInt(args[1]), args[2]);
        Thread.sleep(2); // a client's id is its address and the millisecond it was made
        ClientAdapter second = new ClientAdapter(args[0], Integer.parseInt(args[1]), args[2]);
        first.connect();
        second.connect();
        // The sleep gives both handshakes time to finish before the ids are read and messages are
        // sent; their CONNECTION_SUCCESSFUL events wait in the queues until printQueue.
        Thread.sleep(1000);
        System.out.println("first is " + first.getClientInfo().getClientId() + ", second is " + second.getClientInfo().getClientId());
        
        // Addressed to the second client by its id string only.
        first.sendMessageTo(new StringMessage("hello, second"), second.getClientInfo().getClientId());
        // Sent with no destination; the stub server relays such a message to every connected
        // client except the sender.
        first.sendMessage(new StringMessage("hello, everyone"));
        Thread.sleep(1000);
        printQueue("first", first);
        printQueue("second", second);
        
        first.disconnect();
        second.disconnect();
        // The queues are drained again to show the events that the disconnects add.
        printQueue("first", first);
        printQueue("second", second);
    }
}
