package code;

import java.io.IOException;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @categoria: CLASSE
 * Questa classe ha una serie di riferimenti ad altri oggetti.
 * Semplicemente sfruttando i riferimenti è in grado di agire su altri oggetti in seguito ad un messaggio.
 * Ha come obiettivo principale gestire i messaggi ricevuti da MQTT.
 */
public class SubscribeCallback implements MqttCallback {
    // riferimento all'oggetto che rappresenta il client
    private Antifurto client;
    // riferimento al publisher che pubblica i messaggi da inviare
    private Publisher publisher;
    // riferimento all'oggetto esecutore
    private Esecutore esec;
    // riferimento all'oggetto automa
    private Automa automa;
    // conta i comandi inviati all'output dell'antifurto in attesa del relativo evento
    private int contatore = 0;
    
    
    
    public SubscribeCallback(Antifurto client, Publisher publisher, Esecutore esec, Automa automa) {
        this.client = client;
        this.publisher = publisher;
        this.esec = esec;
        this.automa = automa;
    }
    
    
    
    public void connectionLost(Throwable cause) { // Quando viene perso il contatto con il Broker MQTT    ////////////////////////////////
        // si tenta la connessione al Broker MQTT
        boolean retry = true; // il tentativo di riconessione
    	//il tentativo di riconnessione parte
    	Date d = new Date();
    	Date d2 = new Date();
    	// d2 is taken right after d, so time starts near 0 and measures how long reconnection has
    	// been attempted.
    	long time = Math.abs(d2.getTime() - d.getTime());
    	// 600000 = 10 minuti 
    	while(retry && time < 600000) { 
    		// A failed attempt is retried at once, with no pause, until 600000 ms (10 minutes)
    		// have passed since the loss.
    		try {
				client.startClient(esec,publisher);
				// se la connessione ha successo il while termina
				retry = false;
			} catch (MqttException e) {
				// connessione fallita: aggiorno il tempo trascorso e riprovo
				d2 = new Date();
		    	time = Math.abs(d2.getTime() - d.getTime());
			}
    	}
    	// se scade il tempo entrerà in questo if
    	if(time >= 600000) {
    		// This is reached only when no attempt succeeded within the window, and the process
    		// ends with status 1.
    		System.out.println("Tentativo di riconnessione fallito");
    		System.exit(1);
    	}
    }
    
    
    
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Non esegue alcuna azione
    }
    
    
    
    /**
     * Topics are tested in a fixed order and each branch returns, so a message reaches at most one
     * handler.
     */
    public void messageArrived(String topic, MqttMessage message) throws JSONException, IOException { // Quando viene ricevuto un messaggio    ////////////////////////////////
    	
    	/*---------------------------------- coordinazione con i moduli di scenari e telegram -------------------------------------------------------*/
		/* ----------------------------------------------------------------------------------------------------------------------------------*/  
    	
    	if(topic.equals("to/all")) {
			// restituisco a chiunque lo chieda il mio stato
			
			//STAMPA A SCHERMO IL MESSAGGIO MQTT
			System.out.println("MESSAGGIO MQTT = " + message.toString());
			
			// This is an exact text match: only this unquoted form counts, while the rpc topic
			// below expects the quoted form.
			if(message.toString().equals("{request:description}")) {
				this.sendMyState("from/"+Antifurto.getMqttTree()+"/antifurto/description");
			}
			if(message.toString().equals("{request:status}")) {
				this.sendMyStateToAll("from/"+Antifurto.getMqttTree()+"/antifurto");
			}	
    		
    		// Returning here keeps to/all payloads, which are compared as raw text, away from the
    		// JSON parsing below.
    		return;
    	}
    	
    	
    	// Every topic below expects a JSON payload. A payload that does not parse throws
    	// JSONException out of messageArrived.
    	JSONObject msgJson = new JSONObject(message.toString());
    	
    	
    	/*---------------------------------- configurazione aggiunta sensori movimento -------------------------------------------------------*/
		/* ----------------------------------------------------------------------------------------------------------------------------------*/
        
        if(topic.equals("conf/"+Antifurto.getMqttTree()+"/antifurto/sensore")) {
        	/** ricevo un messaggio per aggiungere un sensore il messaggio deve contenere in e delta per svolgere la sua funzione
			{
				in:"IN1",
				delta:10
			}
			*/
        	
        	if(msgJson.has("in") && msgJson.has("delta")) {
        		handleConfSensoreMovimento(msgJson);
        	}
        	return;
        }
        

		/*---------------------------------- configurazione iniziale antifurto -------------------------------------------------------*/
		/* ----------------------------------------------------------------------------------------------------------------------------*/
				
		if(topic.equals("conf/"+Antifurto.getMqttTree()+"/antifurto")) {
			handleNewConfig(msgJson);
			// ho finito quindi faccio un return
			return;
		}

		
		/* --------------------------- coordinazione con il modulo scenari -------------------------------*/
		/* -----------------------------------------------------------------------------------------------*/
		
		/** ricevo un messaggio dal topic to/+/antifurto/luceAntifurto  (localmente)
		 * 	se contiene "request" -----> pubblico su to/+/scenari/luceAntifurto il messaggio {attiva-scenari:nomeOutputAntifurto}
		 */
		if(topic.equals("to/"+Antifurto.getMqttTree()+"/antifurto/luceAntifurto")) {
			if(msgJson.has("request")) {
				// scenari da inviare
				sendOutAntifurto();
			}
			return;
		}

		
		/*---------------------------------- configurazione soglia -------------------------------------------------------*/
		/* ----------------------------------------------------------------------------------------------------------------------------*/
		
		if(topic.equals("to/"+Antifurto.getMqttTree()+"/antifurto/soglia")) {
			/** ricevo un messaggio per impostare la soglia
			 * {
			 * 		soglia : 100
			 * }
			 * eseguito solo se il parametro soglia è specificato 
			 */

			if(msgJson.has("soglia")) {
				handleSetSoglia(msgJson);
			}
			// ho finito perciò returno
			return;
		}				


		/* ------------------------------------ richieste di descrizione e stato ---------------------------------------------------------*/
		/* ------------------------------------------------------------------------------------------------------------------------------*/

		if(topic.equals("rpc/"+Antifurto.getMqttTree()+"/antifurto")) {

			// Only this exact quoted text is answered. The reply goes to from/<tree>/antifurto,
			// not to the description subtopic used for to/all.
			if(message.toString().equals("{\"request\":\"description\"}")) {
				//invia il suo stato -> descrizione
				this.sendMyState("from/"+Antifurto.getMqttTree()+"/antifurto");
			}
	
			return;
		}		



		// The two output topics are matched before the generic code below. That code requires an
		// "event" key and would treat a name starting with IN as a movement sensor.
		if(topic.equals("from/"+Antifurto.getMqttTree()+"/gpio/"+ client.getNomeOutputSuono())){
			/* --------------------------- MESSAGGIO CIRCA LO STATO DELL'OUTPUTSUONO -------------------------------*/
			/* -----------------------------------------------------------------------------------------------*/
			// ricevuto un messaggio contenente lo stato dell'output dell'allarme
			int newStatus = -1;
			// status wins over event when both are present. With neither key, -1 is passed on and
			// ignored.
			if(msgJson.has("status"))
				newStatus = msgJson.getInt("status");
			else if(msgJson.has("event"))
				newStatus = msgJson.getInt("event");
			
			handleStateMsgFromOutputSuono(newStatus);
			return;
		}	// fine if
		
		 
        if(topic.equals("from/"+Antifurto.getMqttTree()+"/gpio/"+ client.getNomeOutputAntifurto())) { 
            /** ricevuto il messaggio dall'attuatore relativo alla luce */
        	if(msgJson.has("event")) {
        		handleLuceAntifurto();
        	}
        	
			// "event" and "status" are handled independently, so a message carrying both counts as
			// a confirmation and is also aligned with the hardware.
			if (msgJson.has("status")) {
				// allineo lo stato in memoria con lo stato comunicato dal GPIO
				setConsistentStatus(msgJson);
			}
        	return;
        }
          

        /*---------------------------------- gestione arrivo messaggio topic dai sensori di movimento -------------------------------------------------------*/
		/* ---------------------------------------------------------------------------------------------------------------------------------------------------*/
        
        int event = msgJson.getInt("event");
        // Any event other than 1 from the remaining topics is ignored.
        if(event == 1) { // IL SEGNALE È 1 QUINDI È UN SEGNALE DI MOVIMENTO NON DI TENSIONE
        	
	
        	/*---------------------------------- gestione arrivo messaggio topic del pulsante di accensione -------------------------------------------------------*/
        	/* ----------------------------------------------------------------------------------------------------------------------------------------------------*/
        	
        	//controllo che non sia l'interruttore a premere quello di accensione
        	if(topic.equals("from/"+Antifurto.getMqttTree()+"/gpio/"+client.getNomeInterruttoreAntifurto())){
        		//circa lo stato dell'interruttore
        		handleStateMsgFromInterruttore();
    			// Returning here keeps an interruttore whose name starts with IN from also being
    			// counted as movement.
    			return;
    		}
        	
        	/*---------------------------------- gestione arrivo messaggio topic dai sensori di movimento -------------------------------------------------------*/
        	/* -------------------------------------------------------------------------------------------------------------------------------------------------*/
  

        	// I SENSORI PUBBLICANO SU from/<prefix>/gpio/INXY dove IN è fisso e XY è un numero.
        	// IL NOME DEL SENSORE (INXY) È IL QUINTO ELEMENTO DEL TOPIC
        	if(topic.startsWith("from/"+Antifurto.getMqttTree()+"/gpio/IN")) {
				// t[4] is the sensor name only when getMqttTree() holds exactly one slash: with
				// tree "casa/piano", from/casa/piano/gpio/IN01 splits into from, casa, piano,
				// gpio, IN01.
				String[] t = topic.split("/");
	        	handleMovimento(t[4]);
	        	
        	}
        } // fine if event == 1
	}// fine metodo messageArrived
    
    
    
    // Comanda l'output dell'antifurto in modo opposto allo stato attuale dell'interruttore
    private synchronized void handleStateMsgFromInterruttore() { // Quando viene ricevuto un messaggio dall'interruttore di accensione/spegnimento del sistema    ////////////////////////////////
    	// The command is the opposite of the state held in memory. Memory itself flips only later,
    	// in handleLuceAntifurto, when the output confirms with an event.
    	if(automa.getStatoInterruttore().equals("on")) { // si spegne
    		// spegnere attuatore
			publisher.aggiungiComando("to/"+Antifurto.getMqttTree()+"/gpio/"+ client.getNomeOutputAntifurto(), "{cmd:0}");
    	}
    	else { // si accende
    		// accendere attuatore
			publisher.aggiungiComando("to/"+Antifurto.getMqttTree()+"/gpio/"+ client.getNomeOutputAntifurto(), "{cmd:1}");
    	}
		// Counted after queuing so that the matching event from the output is taken as the reply
		// to this command.
		contatore++;
    }

    private synchronized void handleLuceAntifurto() throws JSONException {
    	// contatore counts commands sent by handleStateMsgFromInterruttore and not yet confirmed.
    	// An event that arrives with nothing pending would push it below zero, so it is clamped
    	// back to 0 and the state is left unchanged.
    	contatore--;
		if(contatore < 0) {
			contatore = 0;
			return;
		}
		try {
			
			JSONObject js = new JSONObject();
			// se mi spengo, spengo anche il suono
			automa.changeStatoInterruttore(); // cambio il valore
			// This runs after the toggle, so it tests the new state. Turning off silences the
			// sound and zeroes the value before the new state is announced.
			if(automa.getStatoInterruttore().equals("off")) { // mi spengo
				// spengo il suono
				publisher.aggiungiComando("to/"+Antifurto.getMqttTree()+"/gpio/"+ client.getNomeOutputSuono(), "{cmd:0}");
				// resetto il valore
				esec.reset();
				js.put("event", esec.getValore());
				// publish valore azzerato
				publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/valore", js.toString());
			}
			// This overwrites the "event" put above. The earlier payload was already turned into a
			// string, so the two messages stay distinct.
			js.put("event", automa.getStatoInterrutoreTrueFalse());
			// segnalo lo stato attuale
			publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/antifurto", js.toString());
		} catch (IOException e) {
			// An IOException from the calls above is reported as an error object on the state
			// topic. By this point contatore has already been decremented.
			JSONObject jsError = new JSONObject();
			jsError.put("error", e.getMessage());
			publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/antifurto", jsError.toString());
		}
    }



	/**
	 * @param newStatus
	 * stato dell'output comunicato dall'attuatore. Il caso -1 viene ignorato;
	 * i casi possibili restanti sono quindi:
	 * 		0		|		1
	 * 	   off		|	   on
	 */
    private synchronized void handleStateMsgFromOutputSuono(int newStatus) throws JSONException, IOException { // Quando viene ricevuto lo stato dell'output del suono    ////////////////////////////////
    	// se è -1 va ignorato
    	if(newStatus != -1) {
        	// è arrivato un messaggio dall'attuatore allarme scritto come una variabile booleana
        	String statusOnOff = automa.converter(newStatus); // converto il tipo di stato booleano con una stringa "on"/"off"
            // Repeated reports of the same state publish nothing. The sound and value topics are
            // updated only on a real change.
            if(!statusOnOff.equals(automa.getStatoSuono())){ // controllo se c'è stato un cambiamento di stato
                    // aggiorno i valori dei miei oggetti
                	automa.aggiornaStatoSuono(statusOnOff);
				// e li pubblico
				JSONObject js = new JSONObject();
				js.put("event", automa.getStatoSuonoTrueFalse());
				publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/allarme", js.toString());
				// This overwrites "event" on the same object. The sound payload was already
				// serialized when it was queued.
				js.put("event", esec.getValore());
				publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/valore", js.toString());	
            }
        }
    	
    }



	/**
	 * No delta is added while the interruttore is off, so movement then leaves the value
	 * unchanged.
	 */
	private void handleMovimento(String nomeSensore) { // Quando viene ricevuto un messaggio dai sensori di movimento nella zona    ////////////////////////////////
		// Come ora so che è arrivato il messaggio
		// 1. vedere se l'antifurto è accesso
		if(automa.getStatoInterruttore().equals("on")){
			/* è ON */
			// 2. prendo il sensore e il delta associato
			// 3. aggiungo il delta al valore del mio esecutore
			esec.aggiungiVal(automa.getDelta(nomeSensore));
			
			
			
		}
		// se è OFF => l'interruttore è spento (False)
	}



	/**
	 * Both files are written first, then memory is updated and the topic subscribed. If
	 * subscribing fails, files and memory are already changed and only an error is published.
	 */
	private void handleConfSensoreMovimento(JSONObject toAdd) throws JSONException { // Quando viene ricevuto un messaggio circa un sensore di movimento da aggiungere    ////////////////////////////////
    	/* aggiungo un sensore alla mia zona in maniera dinamica quindi aggiorno anche il deltaSensoriMovimento.json */
        	try {
        		// leggiamo dal file la tabellina che fa da memoria
        		JSONObject sensori = new JSONObject(Helper.leggiFile("../res/CONF/deltaSensoriMovimento.json"));
        		
        		// devo andare a leggere il nome del sensore e il delta corrispondente
        		String nomeSensore = toAdd.getString("in").toUpperCase();
        		// A missing or non-integer delta throws JSONException. It is not caught here, and
        		// it leaves both files untouched.
        		int delta = toAdd.getInt("delta");
				// Names are uppercased, so "in1" and "IN1" share one key and a repeat overwrites
				// the delta. The zona list below instead gets the name appended again.
				sensori.put(nomeSensore,delta);
				
        		//aggiorno la tabellina di sensori al file
        		Helper.scriviFile(sensori, "../res/CONF/deltaSensoriMovimento.json");
        		
        		// leggiamo il file di zona
        		JSONObject zona = new JSONObject(Helper.leggiFile("../res/CONF/zona.json"));
        		// aggiungiamo il sensore alla lista di tutti i sensori
        		zona.getJSONArray("sensoriMovimento").put(nomeSensore);
        		// aggiorniamo la zona
        		Helper.scriviFile(zona, "../res/CONF/zona.json");
        		
				// aggiorno anche in memoria la zona e il delta del sensore
				Antifurto.addSensore(nomeSensore);
				automa.addDeltaSensori(nomeSensore, delta);
				// siccome è un nuovo sensore allora mi subscriverò anche al suo topic, così da ricevere
				// ogni messaggio pubblicato dal sensore dato.                		
				client.addTopicToSubscribe("from/"+Antifurto.getMqttTree()+"/gpio/"+nomeSensore);
        		
    			// This echoes the request as received, so "in" keeps its original case.
    			publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/sensore", toAdd.toString());
				
			} catch (IOException | MqttException e) {
				JSONObject jsError = new JSONObject();
				jsError.put("error", e.getMessage());
				publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/sensore", jsError.toString());
			}
    }


	


	private void handleSetSoglia(JSONObject jsSoglia) throws JSONException { // Quando viene ricevuto un messaggio circa la soglia di attivazione all'allarme    ////////////////////////////////
		try {
			// The reply reads the value back from Esecutore, so it reports what was stored, not
			// the raw input. A non-integer soglia throws JSONException out of this method.
			Esecutore.setSoglia(jsSoglia.getInt("soglia"));
			JSONObject jsToSend = new JSONObject();
			jsToSend.put("soglia", Esecutore.getSoglia());
			publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/soglia", jsToSend.toString());
		} catch (IOException e) {
			JSONObject jsError = new JSONObject();
			jsError.put("error", e.getMessage());
			publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto/soglia", jsError.toString());
		}
	}


	private void sendMyState(String topic) throws JSONException { // Invia il mio stato su un topic dato  //////////////////////////////////////////////////////////////////////
		JSONObject json = new JSONObject();
	
		// metto il mio stato in formato json
		json.put("stato", automa.getStatoAutoma());
		json.put("interruttore", client.getNomeInterruttoreAntifurto());
		json.put("sensori-movimento", Antifurto.getSensori()); // JSONArray
		json.put("output-suono", client.getNomeOutputSuono());
		json.put("output-antifurto", client.getNomeOutputAntifurto());
		json.put("soglia", Esecutore.getSoglia());
		json.put("allarme", automa.getStatoSuonoTrueFalse());
		json.put("valore-attuale", esec.getValore());
		json.put("antifurto", automa.getStatoInterrutoreTrueFalse());
		// invio su un topic il mio stato
		publisher.aggiungiComando(topic, json.toString());
	}


	private void setConsistentStatus(JSONObject msgJson) throws JSONException, IOException { // Specchia lo stato fisico del GPIO riportandomi in uno stato consistente  	////////////////////////////////
		/*
		 * Specchia lo stato fisico del GPIO riportandomi in uno stato consistente
		 * con quello del GPIO.
		 * Es: se il GPIO è 0 (antifurto spento) e l'interruttore è acceso (previsto dallo stato in memoria)
		 * vado nello stato 0 modificando la memoria ma non l'output GPIO.
		 */
		int statoOutGpio = msgJson.getInt("status");
		// mi trovo in uno stato 1 (attivo) ma mi arriva stato spento
		if(statoOutGpio == 0 && automa.getStatoInterruttore().equals("on")) {
			// cambio lo stato in memoria
			automa.setStatoAutoma(0); // lo reimposto spento come deve essere
			// di conseguenza cambio gli altri due
			automa.aggiornaInterruttoreESuono();
			// resetto il valore in quanto è come se fosse stato spento
			esec.reset();
		}
		// mi trovo in uno stato 0 (spento) ma mi arriva stato acceso
		if(statoOutGpio == 1 && automa.getStatoInterruttore().equals("off")) {
			// cambio lo stato in memoria
			automa.setStatoAutoma(1); // lo reimposto acceso come deve essere
			// di conseguenza cambio gli altri due
			automa.aggiornaInterruttoreESuono();
		}
		// salvo lo stato e il valore attuali nel file di stato
		JSONObject statoJson = new JSONObject(Helper.leggiFile("../res/stato.json"));
		// The file is rewritten on every status message, even when nothing changed. Other keys in
		// stato.json are kept because the file is read before writing.
		statoJson.put("stato", automa.getStatoAutoma()); 
		statoJson.put("valore", esec.getValore());
		Helper.scriviFile(statoJson, "../res/stato.json");	
	}


	private void sendOutAntifurto() throws JSONException { // Ricevuto il messaggio su luceAntifurto    ////////////////////////////////
		// comunico agli scenari il nome dell'output dell'antifurto
		JSONObject js = new JSONObject();
		js.put("attiva-scenari", client.getNomeOutputAntifurto());
		publisher.aggiungiComando("to/"+Antifurto.getMqttTree()+"/scenari/luceAntifurto",js.toString());
	}


	private void sendMyStateToAll(String topic) throws JSONException { // Ricevuto il messaggio sul topic comune "to/all". Manda il suo stato all'intero sistema    ////////////////////////////////
		JSONObject js = new JSONObject();
		js.put("status", automa.getStatoAutoma());
		publisher.aggiungiComando(topic,js.toString());
	}


	private void handleNewConfig(JSONObject msgJson) throws JSONException { // gestisce una nuova configurazione del sistema di antifurto (può aggiornare uno qualsiasi dei parametri)  ////////////////////////////////
		JSONObject jsResponse = new JSONObject();
		
		// If an MQTT call fails part way through, names already changed stay changed and zona.json
		// is not written.
		try {
			/*
			 * Leggo i valori specificati e cambio le configurazioni in memoria e su file.
			 * Se la scrittura è andata a buon fine, mando un messaggio con la configurazione attuale,
			 * altrimenti comunico un messaggio di errore.
			 */
			if(msgJson.has("interruttore")){

				//unsubscribe topic interruttore del gpio,perchè cambio l'attuatore
				client.unsubscribeTopic("from/"+Antifurto.getMqttTree()+"/gpio/"+client.getNomeInterruttoreAntifurto());
				
				// The old topic is unsubscribed before the name is replaced, because the old name
				// is reachable only through the getter.
				String interruttore = msgJson.getString("interruttore");
				// unica cosa che devo fare è cambiare lo stato degli attuatori
				// aggiornando il puntatore
				client.setNomeInterruttoreAntifurto(interruttore);
				//subscribe al nuovo topic
				client.addTopicToSubscribe("from/"+Antifurto.getMqttTree()+"/gpio/"+interruttore);
			}

			if(msgJson.has("outputSuono")){
				//unsubscribe topic output suono
				client.unsubscribeTopic("from/"+Antifurto.getMqttTree()+"/gpio/"+client.getNomeOutputSuono());
				
				String outputSuono = msgJson.getString("outputSuono");
				// unica cosa che devo fare è cambiare lo stato degli attuatori
				// aggiornando il puntatore
				client.setNomeOutputSuono(outputSuono);
				//subscribe al nuovo topic
				client.addTopicToSubscribe("from/"+Antifurto.getMqttTree()+"/gpio/"+outputSuono);
			}				

			if(msgJson.has("nomeOutputAntifurto")){
				//unsubscribe topic output antifurto
				client.unsubscribeTopic("from/"+Antifurto.getMqttTree()+"/gpio/"+client.getNomeOutputAntifurto());				

				String nomeOutputAntifurto = msgJson.getString("nomeOutputAntifurto");
				// unica cosa che devo fare è cambiare lo stato degli attuatori
				// aggiornando il puntatore
				client.setNomeOutputAntifurto(nomeOutputAntifurto);
				//subscribe al nuovo topic
				client.addTopicToSubscribe("from/"+Antifurto.getMqttTree()+"/gpio/"+nomeOutputAntifurto);
			}

			jsResponse.put("interruttore", client.getNomeInterruttoreAntifurto());
			jsResponse.put("outputSuono", client.getNomeOutputSuono());
			jsResponse.put("nomeOutputAntifurto", client.getNomeOutputAntifurto());
			// zona.json is rewritten with only these four keys, so any other key it held is lost.
			JSONObject jsFile = new JSONObject(Helper.leggiFile("../res/CONF/zona.json"));			
			jsResponse.put("sensoriMovimento", jsFile.get("sensoriMovimento"));	
			// faccio l'update della configurazione in locale
			Helper.scriviFile(jsResponse, "../res/CONF/zona.json");
			// sensoriMovimento is stored in the file but left out of the published reply.
			jsResponse.remove("sensoriMovimento");
			// comunico il cambiamento
			publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto",jsResponse.toString());
		} catch (MqttException | IOException e) {
			JSONObject jsError = new JSONObject();
			jsError.put("error", e.getMessage());
			publisher.aggiungiComando("from/"+Antifurto.getMqttTree()+"/antifurto",jsError.toString());
		}	
	}
}
