package code;

import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * @categoria: CLASSE
 * Questa classe è un thread che pubblica, nell'ordine in cui arrivano, i messaggi da inviare.
 * Chi deve inviare un messaggio lo aggiunge alla coda e non attende la pubblicazione.
 */
public class Publisher extends Thread {
    // riferimento all'oggetto che rappresenta il client
    private Antifurto client;
    // coda dei comandi da pubblicare: {topic, messaggio}
    private LinkedBlockingQueue<String[]> comandi = new LinkedBlockingQueue<String[]>();
    
    
    
    public Publisher(Antifurto client) {
        this.client = client;
    }
    
    
    
    // Aggiunge un messaggio da pubblicare su un topic    ////////////////////////////////
    public void aggiungiComando(String topic, String messaggio) {
        // add on this unbounded queue never blocks, so the caller does not wait for the publish.
        comandi.add(new String[] {topic, messaggio});
    }
    
    
    
    public void run() { // Pubblica i comandi in coda uno alla volta    ////////////////////////////////
        while(true) {
            try {
                // take blocks until a command arrives. The single consumer keeps FIFO order.
                String[] comando = comandi.take();
                client.pubblica(comando[0], comando[1]);
            } catch (MqttException e) {
                // connessione assente: il messaggio va perso, la SubscribeCallback riconnette il client
                System.out.println("Pubblicazione fallita: " + e.getMessage());
            } catch (InterruptedException e) {
                // An interrupt ends the thread, and commands still queued are not sent.
                return;
            }
        }
    }
}
