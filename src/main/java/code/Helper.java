package code;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

/**
 * @categoria: CLASSE
 * Questa classe non ha attributi, dunque è molto semplice e va a gestire
 * la scrittura e la lettura da un file in modo sicuro (la funzione è synchronized).
 */
public class Helper {
	// Gestisce la scrittura locale su un file passato come parametro    //////////////////////////////////////////////////////////////////////
    public static synchronized void scriviFile(JSONObject json, String path) throws IOException {
        // FileWriter replaces the whole file. Both methods lock the Helper class, so a read and a
        // write through Helper never interleave.
        BufferedWriter b = new BufferedWriter(new FileWriter(path));
        b.write(json.toString());
        b.close();
    }
    
    
    
    // Gestisce la lettura locale su un file passato come parametro    //////////////////////////////////////////////////////////////////////
    public static synchronized String leggiFile(String path) throws IOException {
        String answer = "";
        BufferedReader bufferedReader = new BufferedReader(new FileReader(path));
        String line;
        while((line = bufferedReader.readLine()) != null){
            // readLine drops line breaks, so the lines are joined directly; an empty file yields
            // an empty string.
            answer += line;
        }
        bufferedReader.close();
        return answer;
    }
}
