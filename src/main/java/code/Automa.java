package code;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @categoria: CLASSE
 * Questa classe rappresenta la macchina a stati dell'antifurto.
 * 		0		|		1		|		2
 * 	  spento	|	  acceso	|  acceso e allarme che suona
 * Dallo stato ricava lo stato dell'interruttore e del suono ("on"/"off")
 * e conosce il delta di ogni sensore di movimento.
 */
public class Automa {
    // stato attuale dell'automa (0, 1, 2)
    private int statoAutoma;
    // stato dell'interruttore di accensione: "on"/"off"
    private String statoInterruttore;
    // stato dell'output del suono: "on"/"off"
    private String statoSuono;
    // tabellina nome sensore -> delta
    private JSONObject deltaSensori;
    
    
    
    public Automa() throws JSONException, IOException {
        // The state must be read before aggiornaInterruttoreESuono, which derives switch and sound
        // from it.
        statoAutoma = new JSONObject(Helper.leggiFile("../res/stato.json")).getInt("stato");
        aggiornaInterruttoreESuono();
        deltaSensori = new JSONObject(Helper.leggiFile("../res/CONF/deltaSensoriMovimento.json"));
    }
    
    
    
    // Porta interruttore e suono in linea con lo stato dell'automa    ////////////////////////////////
    public void aggiornaInterruttoreESuono() {
        // 0 gives off/off, 1 gives on/off, 2 gives on/on. Any other value gives on/off, like 1.
        statoInterruttore = statoAutoma == 0 ? "off" : "on";
        statoSuono = statoAutoma == 2 ? "on" : "off";
    }
    
    
    
    // Accende o spegne l'antifurto (spegnendo si spegne anche il suono) e salva lo stato    ////////////////////////////////
    public void changeStatoInterruttore() throws IOException {
        // Toggle: from on it goes to 0, which also turns the sound off. From off it goes to 1,
        // never straight to 2.
        statoAutoma = statoInterruttore.equals("on") ? 0 : 1;
        aggiornaInterruttoreESuono();
        salvaStato();
    }
    
    
    
    // Aggiorna lo stato del suono comunicato dal GPIO e salva lo stato    ////////////////////////////////
    public void aggiornaStatoSuono(String statoSuono) throws IOException {
        this.statoSuono = statoSuono;
        // While the switch is off, the sound value is stored but the state stays 0. statoSuono can
        // then disagree with the state until the next aggiornaInterruttoreESuono.
        if(statoInterruttore.equals("on"))
            statoAutoma = statoSuono.equals("on") ? 2 : 1;
        salvaStato();
    }
    
    
    
    // Scrive lo stato attuale nel file di stato    ////////////////////////////////
    private void salvaStato() throws IOException {
        // The file is re-read so other keys such as valore and soglia are kept; only "stato" is
        // overwritten.
        JSONObject statoJson = new JSONObject(Helper.leggiFile("../res/stato.json"));
        statoJson.put("stato", statoAutoma);
        Helper.scriviFile(statoJson, "../res/stato.json");
    }
    
    
    
    // Converte lo stato comunicato dal GPIO (1/0) in "on"/"off"    ////////////////////////////////
    public String converter(int stato) {
        // Only 1 maps to "on". Any other int, 2 included, gives "off".
        return stato == 1 ? "on" : "off";
    }
    
    
    
    public int getDelta(String nomeSensore) {
        // getInt throws JSONException for a sensor with no delta entry.
        return deltaSensori.getInt(nomeSensore);
    }
    
    public void addDeltaSensori(String nomeSensore, int delta) {
        deltaSensori.put(nomeSensore, delta);
    }
    
    public int getStatoAutoma() {
        return statoAutoma;
    }
    
    public void setStatoAutoma(int statoAutoma) {
        this.statoAutoma = statoAutoma;
    }
    
    public String getStatoInterruttore() {
        return statoInterruttore;
    }
    
    public boolean getStatoInterrutoreTrueFalse() {
        return statoInterruttore.equals("on");
    }
    
    public String getStatoSuono() {
        return statoSuono;
    }
    
    public boolean getStatoSuonoTrueFalse() {
        return statoSuono.equals("on");
    }
}
