package code;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @categoria: CLASSE
 * Questa classe tiene il valore di allarme della zona: ogni movimento rilevato
 * con l'antifurto acceso aggiunge il delta del sensore e, quando il valore
 * raggiunge la soglia, fa suonare l'allarme tramite il publisher.
 */
public class Esecutore {
    // soglia oltre la quale suona l'allarme
    private static int soglia;
    // valore attuale dato dai movimenti rilevati
    private int valore;
    // riferimento all'oggetto che rappresenta il client
    private Antifurto client;
    // riferimento al publisher che pubblica i messaggi da inviare
    private Publisher publisher;
    
    
    
    public Esecutore(Antifurto client, Publisher publisher) throws JSONException, IOException {
        this.client = client;
        this.publisher = publisher;
        JSONObject statoJson = new JSONObject(Helper.leggiFile("../res/stato.json"));
        valore = statoJson.getInt("valore");
        // soglia is static, so the value read by the last constructed instance is shared by all.
        soglia = statoJson.getInt("soglia");
    }
    
    
    
    // Aggiunge il delta di un sensore e, raggiunta la soglia, accende il suono    ////////////////////////////////
    public void aggiungiVal(int delta) {
        valore += delta;
        // The command is queued on every call while valore is at or above soglia, not only on
        // crossing. With soglia 100 and delta 50, the second movement gives 100 and sends {cmd:1},
        // and the third gives 150 and sends it again.
        if(valore >= soglia) {
            publisher.aggiungiComando("to/"+Antifurto.getMqttTree()+"/gpio/"+ client.getNomeOutputSuono(), "{cmd:1}");
        }
    }
    
    
    
    public void reset() {
        // Clears only the in-memory value; stato.json is not written.
        valore = 0;
    }
    
    public int getValore() {
        return valore;
    }
    
    public static int getSoglia() {
        return soglia;
    }
    
    
    
    // Imposta la nuova soglia e la salva nel file di stato    ////////////////////////////////
    public static void setSoglia(int nuovaSoglia) throws IOException {
        // Memory is updated before the write, so if the write fails the new threshold stays in use
        // but is not saved.
        soglia = nuovaSoglia;
        JSONObject statoJson = new JSONObject(Helper.leggiFile("../res/stato.json"));
        statoJson.put("soglia", soglia);
        Helper.scriviFile(statoJson, "../res/stato.json");
    }
}
