/*
 * Runs the antifurto module end to end against a local Moquette broker: configuration is copied
 * into ../res, mqtt.json is pointed at that broker, and Antifurto.main is called in the same JVM,
 * so the module lives on its own threads for the whole class. A probe client plays the GPIO and
 * the other modules, and every message it receives goes into one shared queue. attendi requires
 * the next queued message to be on the expected topic, so each test must read replies in their
 * exact order, and any unexpected message fails it. All tests share one running module and one set
 * of files, so tests that change the wiring or the threshold restore them at the end.
 */
package code;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.moquette.broker.Server;

/**
 * @categoria: TEST
 * Un test per ogni funzione del modulo: il programma parte dal suo main su un broker avviato qui,
 * con una copia di res/ in target/res (la cartella di lavoro è target/prova), e il test fa da GPIO.
 * Valori come in res/: interruttore IN0, output antifurto OUT0, output suono OUT1, IN1 = 50, soglia 100.
 */
class AntifurtoTest {
    /**
     * The port here must match the "port" property set in avviaBroker.
     */
    static final String BROKER = "tcp://localhost:18830";
    static String albero;
    static Server broker;
    static MqttClient prova;
    /**
     * Filled from the Paho callback thread and drained by the tests. It is static, so it survives
     * the broker restart in brokerPerso.
     */
    static LinkedBlockingQueue<String[]> ricevuti = new LinkedBlockingQueue<String[]>();
    /**
     * Description taken before each test, used as the starting values and to restore the
     * threshold.
     */
    JSONObject prima;

    @BeforeAll
    static void avvia() throws Exception {
        Files.createDirectories(Paths.get("../res/CONF"));
        // REPLACE_EXISTING makes every run start from the files in res/, so state saved by an
        // earlier run does not carry over.
        for (String f : new String[] {"stato.json", "CONF/zona.json", "CONF/deltaSensoriMovimento.json", "CONF/mqtt.json"})
            Files.copy(Paths.get("../../res/" + f), Paths.get("../res/" + f), StandardCopyOption.REPLACE_EXISTING);
        // The broker address is rewritten before main reads mqtt.json; otherwise the module would
        // connect to the configured broker instead of this one.
        JSONObject mqtt = new JSONObject(Helper.leggiFile("../res/CONF/mqtt.json")).put("broker", BROKER);
        Helper.scriviFile(mqtt, "../res/CONF/mqtt.json");
        albero = mqtt.getString("mqttTree");
        avviaBroker();
        // main returns once the client has subscribed, and the Publisher thread and the MQTT
        // callbacks keep the module running.
        Antifurto.main(new String[0]);
    }

    /**
     * Also used to restart the broker. A new probe client is made each time because the old
     * connection dies with the server.
     */
    static void avviaBroker() throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "localhost");
        p.setProperty("port", "18830");
        p.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(p);
        prova = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        prova.connect();
        IMqttMessageListener l = (t, m) -> ricevuti.add(new String[] {t, m.toString()});
        // The three filters share one listener, and # catches every subtopic, so one ordered queue
        // holds all outbound traffic.
        prova.subscribe(new String[] {"from/" + albero + "/antifurto/#", "to/" + albero + "/gpio/#", "to/" + albero + "/scenari/#"},
                new IMqttMessageListener[] {l, l, l});
    }

    static void invia(String topic, String msg) throws Exception {
        prova.publish(topic, msg.getBytes(), 1, false);
    }

    // il prossimo messaggio ricevuto deve essere sul topic dato: così nessun altro è arrivato prima
    static JSONObject attendi(String topic) throws Exception {
        // Waits at most 5 seconds; on timeout m is null and the assertion names the topic that was
        // expected.
        String[] m = ricevuti.poll(5, TimeUnit.SECONDS);
        assertNotNull(m, "nessun messaggio su " + topic);
        // The payload is the failure message, so a wrong message shows its content.
        assertEquals(topic, m[0], m[1]);
        return new JSONObject(m[1]);
    }

    static JSONObject risposta(String sottotopic) throws Exception {
        return attendi("from/" + albero + "/antifurto" + sottotopic);
    }

    static void gpio(String nome, String msg) throws Exception {
        invia("from/" + albero + "/gpio/" + nome, msg);
    }

    static int comando(String nome) throws Exception {
        return attendi("to/" + albero + "/gpio/" + nome).getInt("cmd");
    }

    /**
     * org.json also accepts the unquoted keys used elsewhere, such as {request:status}.
     */
    static JSONObject descrizione() throws Exception {
        invia("rpc/" + albero + "/antifurto", "{\"request\":\"description\"}");
        return risposta("");
    }

    static JSONObject file(String nome) throws Exception {
        return new JSONObject(Helper.leggiFile("../res/" + nome));
    }

    @BeforeEach
    void spento() throws Exception {
        // Sent without reading a reply. The description read next must be the very next message,
        // so this status is expected to publish nothing.
        gpio("OUT0", "{status:0}");
        prima = descrizione();
    }

    @Test
    void avvioLeggeRes() throws Exception {
        JSONObject zona = file("CONF/zona.json");
        assertEquals(zona.getString("interruttore"), prima.getString("interruttore"));
        assertEquals(zona.getString("outputSuono"), prima.getString("output-suono"));
        assertEquals(zona.getString("nomeOutputAntifurto"), prima.getString("output-antifurto"));
        assertEquals(zona.getJSONArray("sensoriMovimento").toString(), prima.getJSONArray("sensori-movimento").toString());
        assertEquals(file("stato.json").getInt("soglia"), prima.getInt("soglia"));
    }

    @Test
    void statoATutti() throws Exception {
        // The unknown request must produce no reply; otherwise risposta below would receive it
        // first.
        invia("to/all", "{request:altro}");
        invia("to/all", "{request:status}");
        assertEquals(0, risposta("").getInt("status"));
        invia("to/all", "{request:description}");
        assertEquals(0, risposta("/description").getInt("valore-attuale"));
    }

    @Test
    void descrizioneSuRichiesta() throws Exception {
        invia("rpc/" + albero + "/antifurto", "{request:description}");
        JSONObject d = descrizione();
        for (String k : new String[] {"stato", "interruttore", "sensori-movimento", "output-suono", "output-antifurto",
                "soglia", "allarme", "valore-attuale", "antifurto"})
            assertTrue(d.has(k), k);
    }

    @Test
    void aggiuntaSensore() throws Exception {
        // Without delta no reply is expected. The lowercase "in3" is expected to be stored as IN3.
        invia("conf/" + albero + "/antifurto/sensore", "{in:\"in3\"}");
        invia("conf/" + albero + "/antifurto/sensore", "{in:\"in3\",delta:25}");
        assertEquals(25, risposta("/sensore").getInt("delta"));
        assertEquals(25, file("CONF/deltaSensoriMovimento.json").getInt("IN3"));
        assertTrue(file("CONF/zona.json").getJSONArray("sensoriMovimento").toList().contains("IN3"));
        // A status message switches the alarm on silently. One IN3 movement then adds its delta, 0
        // + 25 = 25.
        gpio("OUT0", "{status:1}");
        gpio("IN3", "{event:1}");
        assertEquals(25, descrizione().getInt("valore-attuale"));
    }

    @Test
    void cablaggio() throws Exception {
        // Rewires the switch and outputs to IN5, OUT5 and OUT6. The last step restores IN0, OUT1
        // and OUT0 so later tests see the values described at the top.
        invia("conf/" + albero + "/antifurto", "{interruttore:\"IN5\",outputSuono:\"OUT5\",nomeOutputAntifurto:\"OUT6\"}");
        assertEquals("OUT5", risposta("").getString("outputSuono"));
        assertEquals("IN5", file("CONF/zona.json").getString("interruttore"));
        gpio("IN5", "{event:1}");
        assertEquals(1, comando("OUT6"));
        gpio("OUT6", "{event:1}");
        assertTrue(risposta("/antifurto").getBoolean("event"));
        invia("conf/" + albero + "/antifurto", "{interruttore:\"IN0\",outputSuono:\"OUT1\",nomeOutputAntifurto:\"OUT0\"}");
        assertEquals("OUT0", risposta("").getString("nomeOutputAntifurto"));
    }

    @Test
    void luceAgliScenari() throws Exception {
        invia("to/" + albero + "/antifurto/luceAntifurto", "{request:1}");
        assertEquals("OUT0", attendi("to/" + albero + "/scenari/luceAntifurto").getString("attiva-scenari"));
    }

    @Test
    void sogliaNuovaUsataDalMovimento() throws Exception {
        // A message without "soglia" is expected to be ignored, with no reply.
        invia("to/" + albero + "/antifurto/soglia", "{valore:80}");
        invia("to/" + albero + "/antifurto/soglia", "{soglia:50}");
        assertEquals(50, risposta("/soglia").getInt("soglia"));
        assertEquals(50, file("stato.json").getInt("soglia"));
        gpio("OUT0", "{status:1}");
        // With soglia 50, one IN1 movement gives 0 + 50 >= 50, so the siren command on OUT1
        // follows at once.
        gpio("IN1", "{event:1}");
        assertEquals(1, comando("OUT1"));
        // Puts back the threshold read in prima and consumes its reply so nothing is left queued.
        invia("to/" + albero + "/antifurto/soglia", "{soglia:" + prima.getInt("soglia") + "}");
        risposta("/soglia");
    }

    @Test
    void accensioneESpegnimento() throws Exception {
        // An OUT0 event while off is expected to publish nothing. The IN0 press then asks for the
        // output to turn on.
        gpio("OUT0", "{event:1}");
        gpio("IN0", "{event:1}");
        assertEquals(1, comando("OUT0"));
        gpio("OUT0", "{event:1}");
        assertTrue(risposta("/antifurto").getBoolean("event"));
        assertEquals(1, file("stato.json").getInt("stato"));
        // A second press asks for OUT0 off. The confirmation with event 0 is expected to stop the
        // siren, publish a zero value, report the alarm off and save stato 0, in that order.
        gpio("IN0", "{event:1}");
        assertEquals(0, comando("OUT0"));
        gpio("OUT0", "{event:0}");
        assertEquals(0, comando("OUT1"));
        assertEquals(0, risposta("/valore").getInt("event"));
        assertFalse(risposta("/antifurto").getBoolean("event"));
        assertEquals(0, file("stato.json").getInt("stato"));
    }

    @Test
    void allineamentoAlGpio() throws Exception {
        // IN1 adds 50, below the threshold of 100. A repeated status 1 must keep both the value
        // and stato 1.
        gpio("OUT0", "{status:1}");
        gpio("IN1", "{event:1}");
        gpio("OUT0", "{status:1}");
        assertEquals(1, descrizione().getInt("stato"));
        assertEquals(1, file("stato.json").getInt("stato"));
        assertEquals(50, file("stato.json").getInt("valore"));
        gpio("OUT0", "{status:0}");
        assertEquals(0, descrizione().getInt("valore-attuale"));
        assertEquals(0, file("stato.json").getInt("stato"));
        assertEquals(0, file("stato.json").getInt("valore"));
    }

    @Test
    void movimentoEAllarme() throws Exception {
        // While off, movement must not change the value. Once on, two IN1 movements give 50 and
        // then 100 >= 100, which sounds the siren.
        gpio("IN1", "{event:1}");
        assertEquals(0, descrizione().getInt("valore-attuale"));
        gpio("OUT0", "{status:1}");
        gpio("IN1", "{event:1}");
        assertEquals(50, descrizione().getInt("valore-attuale"));
        gpio("IN1", "{event:1}");
        assertEquals(1, comando("OUT1"));
    }

    @Test
    void statoDellaSirena() throws Exception {
        // A siren event reports the alarm and a zero value. Status 1 on OUT1 moves to stato 2, and
        // status 0 returns to 1.
        gpio("OUT0", "{status:1}");
        gpio("OUT1", "{event:1}");
        assertTrue(risposta("/allarme").getBoolean("event"));
        assertEquals(0, risposta("/valore").getInt("event"));
        gpio("OUT1", "{status:1}");
        assertEquals(2, descrizione().getInt("stato"));
        gpio("OUT1", "{status:0}");
        assertFalse(risposta("/allarme").getBoolean("event"));
        risposta("/valore");
        assertEquals(1, file("stato.json").getInt("stato"));
    }

    @Test
    void brokerPerso() throws Exception {
        broker.stopServer();
        avviaBroker();
        String[] m = null;
        // The module reconnects on its own after the restart, so the request is repeated up to 20
        // times, about 20 seconds in all. Requests sent before it resubscribes get no reply.
        for (int i = 0; i < 20 && m == null; i++) {
            invia("rpc/" + albero + "/antifurto", "{\"request\":\"description\"}");
            m = ricevuti.poll(1, TimeUnit.SECONDS);
        }
        assertNotNull(m, "nessuna risposta dopo la riconnessione");
        gpio("IN0", "{event:1}");
        assertEquals(1, comando("OUT0"));
        gpio("OUT0", "{event:1}");
        assertTrue(risposta("/antifurto").getBoolean("event"));
    }
}
