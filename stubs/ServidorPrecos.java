/*
 * Substituto do servidor de precos da loja, para o emulador ter com quem falar nesta maquina.
 * Nao faz parte do emulador. Roda sem build, da raiz do repositorio: java stubs/ServidorPrecos.java
 *
 * Escuta em 127.0.0.1:6500 e atende um terminal por vez: envia "#ok", mostra cada mensagem
 * recebida e responde cada codigo de barras ("#" e digitos) com "#descricao|preco" da tabela
 * stubs/precos.txt, ou "#nfound". Cada linha digitada no console vai ao terminal como uma
 * mensagem, um byte por caractere; "#restartsoft" vai com a chave de restart. A cada 30 segundos
 * envia "#live?".
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ServidorPrecos {

	/** Chave que o terminal confere nos bytes 12 a 15 do #restartsoft. */
	static final String CHAVE_RESTART = "\u00A5\u00CC\u005A\u0033";

	static volatile Socket terminal;

	public static void main(String[] args) throws Exception {
		// linhas "codigo|descricao|preco"
		Map<String, String> precos = new HashMap<>();
		for (String linha : Files.readAllLines(Path.of("stubs/precos.txt"), StandardCharsets.UTF_8)) {
			int pipe = linha.indexOf('|');
			if (pipe > 0)
				precos.put(linha.substring(0, pipe), linha.substring(pipe + 1));
		}

		Thread console = new Thread(() -> {
			try {
				BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
				String linha;
				while ((linha = entrada.readLine()) != null)
					envia(linha.equals("#restartsoft") ? linha + CHAVE_RESTART : linha);
			} catch (IOException e) {
			}
		});
		console.setDaemon(true);
		console.start();

		// o keep-alive do servidor: o terminal derruba o link depois de 120 s sem mensagem
		Thread vivo = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					return;
				}
				if (terminal != null)
					envia("#live?");
			}
		});
		vivo.setDaemon(true);
		vivo.start();

		try (ServerSocket servidor = new ServerSocket(6500, 1, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("Servidor de precos em 127.0.0.1:6500, " + precos.size() + " produtos.");
			while (true) {
				try (Socket link = servidor.accept()) {
					System.out.println("Terminal conectado: " + link.getRemoteSocketAddress());
					terminal = link;
					envia("#ok");
					InputStream in = link.getInputStream();
					byte[] bytes = new byte[7000];
					int qtd;
					while ((qtd = in.read(bytes)) > 0) {
						String mensagem = new String(bytes, 0, qtd, StandardCharsets.ISO_8859_1);
						System.out.println("<- " + mensagem);
						if (mensagem.matches("#[0-9]+")) {
							String produto = precos.get(mensagem.substring(1));
							envia(produto == null ? "#nfound" : "#" + produto);
						}
					}
				} catch (IOException e) {
					System.out.println("Erro no link: " + e.getMessage());
				}
				terminal = null;
				System.out.println("Terminal desconectado.");
			}
		}
	}

	/** Uma mensagem ao terminal, um byte por caractere (ISO-8859-1). */
	static synchronized void envia(String mensagem) {
		Socket link = terminal;
		if (link == null) {
			System.out.println("Nenhum terminal conectado.");
			return;
		}
		try {
			link.getOutputStream().write(mensagem.getBytes(StandardCharsets.ISO_8859_1));
			System.out.println("-> " + mensagem);
		} catch (IOException e) {
			System.out.println("Nao enviado: " + mensagem + " (" + e.getMessage() + ")");
		}
	}
}
