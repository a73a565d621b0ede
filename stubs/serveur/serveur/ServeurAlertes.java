// Stand-in for the app's own server, which can't be had here: the JDK's HTTP server doing the
// login, position and observation work from what the app sends, for the users of stubs/usagers.txt.
package serveur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;

public class ServeurAlertes {

	// la clé que l'application ajoute au mot de passe avant d'en faire le MD5
	static final String CLE = "YOUR_LOGIN_KEY";

	// usager -> "lat,lng" de sa dernière position
	public final Map<String, String> positions = new ConcurrentHashMap<String, String>();
	// chaque observation reçue : nom du champ -> contenu (la photo sous "userfile")
	public final List<Map<String, byte[]>> observations = new CopyOnWriteArrayList<Map<String, byte[]>>();

	private final Map<String, String[]> usagers = new HashMap<String, String[]>();
	private final HttpServer http;

	public ServeurAlertes(int port) throws IOException {
		for (String ligne : Files.readAllLines(Paths.get("stubs/usagers.txt"))) {
			if (!ligne.startsWith("#") && !ligne.isBlank()) {
				String[] champs = ligne.split(";");
				usagers.put(champs[0], champs);
			}
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/login", e -> repondre(e, login(parametres(e))));
		http.createContext("/gpsformap", e -> repondre(e, position(parametres(e))));
		http.createContext("/observation", e -> repondre(e, observation(e)));
		http.start();
		System.out.println("Serveur de remplacement sur http://127.0.0.1:" + port);
	}

	public void arreter() {
		http.stop(0);
	}

	// {"usager":..,"insee":..} si le jeton est le MD5 du mot de passe suivi de la clé, sinon 0
	private String login(Map<String, String> p) {
		String[] usager = usagers.get(p.get("usager"));
		if (usager == null || !DigestUtils.md5Hex(usager[1] + CLE).equals(p.get("mdp"))) {
			return "0";
		}
		return "{\"usager\":\"" + usager[2] + "\",\"insee\":\"" + usager[3] + "\"}";
	}

	private String position(Map<String, String> p) {
		if (p.get("usager") == null || p.get("lat") == null || p.get("lng") == null) {
			return "0";
		}
		positions.put(p.get("usager"), p.get("lat") + "," + p.get("lng"));
		return "1";
	}

	private String observation(HttpExchange e) throws IOException {
		Map<String, byte[]> champs = new HashMap<String, byte[]>();
		try {
			MimeMultipart envoi = new MimeMultipart(new ByteArrayDataSource(e.getRequestBody().readAllBytes(),
					e.getRequestHeaders().getFirst("Content-Type")));
			for (int i = 0; i < envoi.getCount(); i++) {
				BodyPart partie = envoi.getBodyPart(i);
				String nom = new ContentDisposition(partie.getHeader("Content-Disposition")[0]).getParameter("name");
				champs.put(nom, partie.getInputStream().readAllBytes());
			}
		} catch (Exception ex) {
			return "envoi illisible";
		}
		if (champs.get("titre") == null || new String(champs.get("titre"), StandardCharsets.UTF_8).isBlank()) {
			return "titre manquant";
		}
		if (champs.get("userfile") == null || champs.get("userfile").length == 0) {
			return "photo manquante";
		}
		observations.add(champs);
		return "success";
	}

	private static Map<String, String> parametres(HttpExchange e) {
		Map<String, String> p = new HashMap<String, String>();
		String requete = e.getRequestURI().getRawQuery();
		for (String paire : requete == null ? new String[0] : requete.split("&")) {
			int egal = paire.indexOf('=');
			if (egal > 0) {
				p.put(paire.substring(0, egal), URLDecoder.decode(paire.substring(egal + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static void repondre(HttpExchange e, String reponse) throws IOException {
		byte[] octets = reponse.getBytes(StandardCharsets.UTF_8);
		e.sendResponseHeaders(200, octets.length);
		try (OutputStream sortie = e.getResponseBody()) {
			sortie.write(octets);
		}
	}
}
