package code;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @categoria: CLASSE
 * Questa classe rappresenta il client MQTT del modulo antifurto e contiene il main.
 * Legge la configurazione da ../res/CONF/, si connette al Broker MQTT e si sottoscrive
 * a tutti i topic gestiti dalla SubscribeCallback.
 */
public class Antifurto {
    // albero dei topic del modulo (es: casa/zona1)
    private static String mqttTree;
    // nomi dei sensori di movimento della zona
    private static JSONArray sensori;
    // nomi degli ingressi e delle uscite del GPIO usati dall'antifurto
    private String nomeInterruttoreAntifurto;
    private String nomeOutputSuono;
    private String nomeOutputAntifurto;
    // riferimento all'oggetto automa
    private Automa automa;
    // il client MQTT vero e proprio
    private MqttClient client;
    // i topic a cui sottoscriversi a ogni connessione
    private ArrayList<String> topics = new ArrayList<String>();
    
    
    
    public Antifurto(Automa automa) throws JSONException, IOException, MqttException {
        this.automa = automa;
        JSONObject mqtt = new JSONObject(Helper.leggiFile("../res/CONF/mqtt.json"));
        mqttTree = mqtt.getString("mqttTree");
        // A new client id is generated on every start. Memory persistence means QoS 1 messages
        // still in flight are lost when the process stops.
        client = new MqttClient(mqtt.getString("broker"), MqttClient.generateClientId(), new MemoryPersistence());
        
        JSONObject zona = new JSONObject(Helper.leggiFile("../res/CONF/zona.json"));
        nomeInterruttoreAntifurto = zona.getString("interruttore");
        nomeOutputSuono = zona.getString("outputSuono");
        nomeOutputAntifurto = zona.getString("nomeOutputAntifurto");
        sensori = zona.getJSONArray("sensoriMovimento");
        
        // The list holds every subscription so startClient can subscribe to all of it again on
        // each connection, including topics added later.
        topics.add("to/all");
        topics.add("conf/"+mqttTree+"/antifurto");
        topics.add("conf/"+mqttTree+"/antifurto/sensore");
        topics.add("to/"+mqttTree+"/antifurto/luceAntifurto");
        topics.add("to/"+mqttTree+"/antifurto/soglia");
        topics.add("rpc/"+mqttTree+"/antifurto");
        topics.add("from/"+mqttTree+"/gpio/"+nomeInterruttoreAntifurto);
        topics.add("from/"+mqttTree+"/gpio/"+nomeOutputSuono);
        topics.add("from/"+mqttTree+"/gpio/"+nomeOutputAntifurto);
        // Adds one GPIO topic per motion sensor name. An empty array adds none.
        for(int i = 0; i < sensori.length(); i++)
            topics.add("from/"+mqttTree+"/gpio/"+sensori.getString(i));
    }
    
    
    
    public static void main(String[] args) throws JSONException, IOException, MqttException { // Avvio del modulo antifurto    ////////////////////////////////
        Automa automa = new Automa();
        Antifurto client = new Antifurto(automa);
        // The Publisher and Esecutore need the client object, so the client is built first.
        Publisher publisher = new Publisher(client);
        Esecutore esec = new Esecutore(client, publisher);
        // The publisher thread is started before connecting so that commands queued by the
        // callback as soon as subscriptions deliver are drained. A publish attempted before the
        // connection is up fails and is dropped.
        publisher.start();
        client.startClient(esec, publisher);
        System.out.println("Antifurto avviato su " + mqttTree);
    }
    
    
    
    // Si connette al Broker MQTT e si sottoscrive a tutti i topic (usato anche per la riconnessione)    ////////////////////////////////
    public void startClient(Esecutore esec, Publisher publisher) throws MqttException {
        // The callback is set before connect and subscribe so messages delivered right after
        // subscribing reach it.
        client.setCallback(new SubscribeCallback(this, publisher, esec, automa));
        client.connect();
        client.subscribe(topics.toArray(new String[0]));
    }
    
    
    
    // Pubblica un messaggio sul topic dato (chiamato dal Publisher)    ////////////////////////////////
    public void pubblica(String topic, String messaggio) throws MqttException {
        // QoS 1, not retained: delivery is at least once, so receivers may see duplicates. The
        // bytes use the platform default charset.
        client.publish(topic, messaggio.getBytes(), 1, false);
    }
    
    
    
    public void addTopicToSubscribe(String topic) throws MqttException {
        // Kept in the list so the topic is subscribed again after a reconnect. Adding the same
        // topic twice leaves two entries.
        topics.add(topic);
        client.subscribe(topic);
    }
    
    public void unsubscribeTopic(String topic) throws MqttException {
        // List.remove(Object) drops only the first matching entry.
        topics.remove(topic);
        client.unsubscribe(topic);
    }
    
    
    
    public static String getMqttTree() {
        return mqttTree;
    }
    
    public static JSONArray getSensori() {
        return sensori;
    }
    
    /**
     * Changes the static array that getSensori returns. It does not subscribe the sensor topic;
     * that needs addTopicToSubscribe.
     */
    public static void addSensore(String nomeSensore) {
        sensori.put(nomeSensore);
    }
    
    public String getNomeInterruttoreAntifurto() {
        return nomeInterruttoreAntifurto;
    }
    
    public void setNomeInterruttoreAntifurto(String nomeInterruttoreAntifurto) {
        this.nomeInterruttoreAntifurto = nomeInterruttoreAntifurto;
    }
    
    public String getNomeOutputSuono() {
        return nomeOutputSuono;
    }
    
    public void setNomeOutputSuono(String nomeOutputSuono) {
        this.nomeOutputSuono = nomeOutputSuono;
    }
    
    public String getNomeOutputAntifurto() {
        return nomeOutputAntifurto;
    }
    
    public void setNomeOutputAntifurto(String nomeOutputAntifurto) {
        this.nomeOutputAntifurto = nomeOutputAntifurto;
    }
}
