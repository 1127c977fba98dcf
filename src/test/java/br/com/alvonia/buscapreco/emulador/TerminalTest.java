package br.com.alvonia.buscapreco.emulador;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Os trabalhos do terminal, iniciado pelo menu da Gui; o teste faz o papel do servidor de precos em
 * 127.0.0.1:6500.
 */
class TerminalTest {

	Gui gui;
	Panel_Display display;
	ServerSocket servidor;
	Socket link;
	ResourceBundle pt = Ambiente.texto("pt", "BR");

	@BeforeEach
	void inicia() throws Exception {
		Ambiente.prepara();
		gui = new Gui();
		display = gui.fundodisplay.panel_display;
		servidor = new ServerSocket();
		// SO_REUSEADDR lets the next test bind port 6500 again right after the previous one closed
		// it.
		servidor.setReuseAddress(true);
		servidor.bind(new InetSocketAddress("127.0.0.1", 6500));
	}

	@AfterEach
	void para() throws Exception {
		// The terminal is stopped before the sockets close, and the executor is shut down last. A
		// task still running 5 seconds later fails the test.
		gui.parar.doClick();
		if (link != null)
			link.close();
		servidor.close();
		gui.thread.shutdown();
		assertTrue(gui.thread.awaitTermination(5, TimeUnit.SECONDS));
		gui.dispose();
	}

	/** Iniciar pelo menu, o aperto de mao e o display ja girando as linhas. */
	void conecta() throws Exception {
		gui.iniciar.doClick();
		aceita();
		Ambiente.espera(display.linha1, "Linha um");
	}

	void aceita() throws Exception {
		link = servidor.accept();
		// With a 5 second read timeout, a reply that never comes fails recebe instead of hanging
		// the test.
		link.setSoTimeout(5000);
		envia("#ok");
		assertEquals("#TC502|2.10", recebe());
	}

	void envia(String mensagem) throws Exception {
		link.getOutputStream().write(mensagem.getBytes(ISO_8859_1));
	}

	/** Uma mensagem do terminal: o que chega numa leitura, ou null quando o link fecha. */
	String recebe() throws Exception {
		// Each read is taken as one whole message, which holds only while every message arrives in
		// a single read of at most 7000 bytes.
		byte[] bytes = new byte[7000];
		int qtd = link.getInputStream().read(bytes);
		return (qtd < 0) ? null : new String(bytes, 0, qtd, ISO_8859_1);
	}

	/** Espera o display mostrar as duas linhas. */
	void mostra(String linha1, String linha2) throws Exception {
		assertEquals(linha1, Ambiente.espera(display.linha1, linha1));
		assertEquals(linha2, Ambiente.espera(display.linha2, linha2));
	}

	static String campo(String valor) {
		return (char) (valor.length() + 48) + valor;
	}

	void esperaHistorico(String texto) throws Exception {
		for (int i = 0; i < 100 && !gui.historico.texto.contains(texto); i++)
			Thread.sleep(50);
		assertTrue(gui.historico.texto.contains(texto), texto);
	}

	List<String> config() throws Exception {
		return Files.readAllLines(Path.of("config.txt"));
	}

	/** Espera o terminal gravar a linha em config.txt. */
	void esperaConfig(String linha) throws Exception {
		// No assertion is made here; the caller's checks on config() report a line that never
		// arrived.
		for (int i = 0; i < 100 && !config().contains(linha); i++)
			Thread.sleep(50);
	}

	@Test
	void iniciarConectaEGiraAsLinhasDoDisplay() throws Exception {
		conecta();
		assertFalse(gui.config.eip_serv.isEditable());
		mostra("Linha um", "Linha dois");
		mostra("Linha tres", "Linha quatro");
	}

	@Test
	void semServidorProcuraEPararVoltaAoNaoIniciado() throws Exception {
		servidor.close();
		gui.iniciar.doClick();
		mostra(pt.getString("Procurando"), "127.0.0.1");
		gui.parar.doClick();
		mostra(pt.getString("DisplayNIniciado1"), pt.getString("DisplayNIniciado2"));
	}

	@Test
	void consultaDePrecoMostraPrecoOuNaoEncontrado() throws Exception {
		conecta();
		CodBarras barras = gui.fundobarras.codbarras;
		JTextField campo = (JTextField) barras.getComponent(0);

		campo.setText("7891234");
		// The click runs on the event thread so this thread stays free to read what the terminal
		// sends.
		SwingUtilities.invokeLater(barras.barrasenviar::doClick);
		assertEquals("#7891234", recebe());
		// The button must turn off while the terminal waits for the server's answer; 20 polls of
		// 10 ms give it 200 ms to do so.
		for (int i = 0; i < 20 && barras.barrasenviar.isEnabled(); i++)
			Thread.sleep(10);
		assertFalse(barras.barrasenviar.isEnabled());
		envia("#Cafe 500g|12,90");
		mostra("Cafe 500g", "12,90");
		// With Time=1, the price stays shown for about a second; then the button is enabled again,
		// within 2 seconds here.
		for (int i = 0; i < 40 && !barras.barrasenviar.isEnabled(); i++)
			Thread.sleep(50);
		assertTrue(barras.barrasenviar.isEnabled());

		campo.setText("55");
		SwingUtilities.invokeLater(barras.barrasenviar::doClick);
		assertEquals("#55", recebe());
		envia("#nfound");
		mostra(pt.getString("NaoEncontrado1"), pt.getString("NaoEncontrado2"));

		// campo vazio: nada vai ao servidor, a proxima mensagem e a resposta ao #live?
		Thread.sleep(1100);
		campo.setText("");
		SwingUtilities.invokeLater(barras.barrasenviar::doClick);
		esperaHistorico(pt.getString("ErroBarras"));
		envia("#live?");
		assertEquals("#live", recebe());
		// Only the reply to "#live?" reaches the server, proving the empty code sent nothing and
		// caused no unknown-command entry.
		assertFalse(gui.historico.texto.contains(pt.getString("ComandoNReconhecido")));
	}

	@Test
	void mantemOLinkVivo() throws Exception {
		conecta();
		envia("#live?");
		assertEquals("#live", recebe());
		envia("#alwayslive");
		assertEquals("#alwayslive_ok", recebe());
		// "#alwayslive" sets the read timeout to 0, meaning no timeout, and "#checklive" sets it
		// back to 120000 ms.
		assertEquals(0, gui.buscapreco.sock.getSoTimeout());
		envia("#checklive");
		assertEquals("#checklive_ok", recebe());
		assertEquals(120000, gui.buscapreco.sock.getSoTimeout());
	}

	@Test
	void servidorLeAsConfiguracoesDoFormulario() throws Exception {
		conecta();
		// "ç" is one byte in ISO-8859-1, so its length prefix of 9 still matches the bytes on the
		// link.
		gui.config.el2.setText("Preço bom"); // um byte por caractere no link
		String rede = campo("127.0.0.1") + campo("127.0.0.2") + campo("255.255.255.0");
		String atualizacao = campo("127.0.0.1") + campo("127.0.0.1") + campo("TC300") + campo("http://localhost/upd")
				+ campo("user") + campo("pass");
		envia("#config?");
		assertEquals("#config" + rede + campo("Linha um") + campo("Preço bom") + "1", recebe());
		envia("#config02?");
		assertEquals("#config02" + rede + campo("Linha um") + campo("Preço bom") + campo("Linha tres")
				+ campo("Linha quatro") + "1", recebe());
		envia("#extconfig?");
		assertEquals("#extconfig" + rede + campo("127.0.0.1") + campo("127.0.0.1") + campo("TC300")
				+ campo("Linha um") + campo("Preço bom") + campo("http://localhost/upd") + campo("user")
				+ campo("pass") + "100", recebe());
		envia("#paramconfig?");
		assertEquals("#paramconfig00", recebe());
		envia("#updconfig?");
		assertEquals("#updconfig" + atualizacao, recebe());
	}

	@Test
	void servidorGravaAsConfiguracoes() throws Exception {
		conecta();
		Configuracoes c = gui.config;
		String rede = campo("127.0.0.1") + campo("127.0.0.3") + campo("255.255.0.0");
		// "#rconf" gets no reply, so the test waits for the file instead. It rewrites the three
		// network lines, Time, Line1 and Line2.
		envia("#rconf" + rede + campo("Oferta") + campo("do dia") + "2");
		esperaConfig("Line2=do dia");
		assertEquals(List.of("IPServer=127.0.0.1", "IPTerm=127.0.0.3", "NetMask=255.255.0.0"), config().subList(0, 3));
		assertEquals(List.of("Time=2", "Line1=Oferta", "Line2=do dia"), config().subList(7, 10));

		envia("#reconf02" + rede + campo("L1") + campo("L2") + campo("L3") + campo("L4") + "3");
		esperaConfig("Line4=L4");
		assertEquals(List.of("Time=3", "Line1=L1", "Line2=L2", "Line3=L3", "Line4=L4"), config().subList(7, 12));

		envia("#rextconf" + rede + campo("127.0.0.4") + campo("127.0.0.5") + campo("TERM01") + campo("E1")
				+ campo("E2") + campo("http://localhost/x") + campo("adm") + campo("senha") + "4|1||1");
		assertEquals("#rextconf_ok", recebe());
		assertEquals(List.of("Gateway=127.0.0.4", "Name=TERM01", "NameServ=127.0.0.5",
				"UpdateAddress=http://localhost/x", "Time=4", "Line1=E1", "Line2=E2", "Line3=L3", "Line4=L4",
				"User=adm", "Pass=senha", "IPDinamico=1", "BuscaServ=1"), config().subList(3, 16));

		envia("#rparamconfig00");
		assertEquals("#rparamconfig_ok", recebe());
		assertFalse(c.eip_dinamico.isSelected() || c.ebusca_serv.isSelected());
		assertTrue(config().containsAll(List.of("IPDinamico=0", "BuscaServ=0")));

		envia("#rupdconfig" + campo("127.0.0.6") + campo("127.0.0.7") + campo("TERM02") + campo("http://localhost/y")
				+ campo("op") + campo("pw"));
		esperaConfig("Pass=pw");
		assertEquals(List.of("Gateway=127.0.0.6", "Name=TERM02", "NameServ=127.0.0.7",
				"UpdateAddress=http://localhost/y"), config().subList(3, 7));
		assertEquals("User=op", config().get(12));

		// The length prefix '9' claims nine characters but only "127" follows. The command is
		// logged as an error and the form keeps its server IP.
		envia("#rconf9127");
		esperaHistorico(pt.getString("Erro") + "rconf");
		assertEquals("127.0.0.1", c.eip_serv.getText());
	}

	@Test
	void mesgMostraAsDuasLinhasPeloTempoDado() throws Exception {
		conecta();
		envia("#mesg" + campo("Aviso") + campo("Loja fecha") + "2x");
		mostra("Aviso", "Loja fecha");
		// After 1.5 of the 2 seconds, the message must still be on screen; only then does the
		// normal rotation come back.
		Thread.sleep(1500);
		assertEquals("Aviso", display.linha1.getText());
		mostra("Linha um", "Linha dois");
	}

	@Test
	void restartsoftComAChaveReconectaESemElaDaErro() throws Exception {
		conecta();
		// This key differs from the one the stub server sends only in its last character. It must
		// be rejected without closing the link, so the second key below still gets
		// "#restartsoft_ok".
		envia("#restartsoft\u00A5\u00CC\u005A\u0034");
		esperaHistorico(pt.getString("Erro") + "#restartsoft");
		envia("#restartsoft\u00A5\u00CC\u005A\u0033");
		assertEquals("#restartsoft_ok", recebe());
		// After confirming, the terminal closes the link, so the next read ends the stream and it
		// then reconnects to the same listener.
		assertEquals(null, recebe());
		aceita();
	}

	@Test
	void pararFechaOLinkNaProximaMensagem() throws Exception {
		conecta();
		gui.parar.doClick();
		// Stopping makes the form editable again at once. The link stays open until the next
		// message, which is answered before the close.
		assertTrue(gui.config.eip_serv.isEditable());
		envia("#live?");
		assertEquals("#live", recebe());
		assertEquals(null, recebe());
		mostra(pt.getString("DisplayNIniciado1"), pt.getString("DisplayNIniciado2"));
	}

	@Test
	void comandoDesconhecidoEQuedaDoLink() throws Exception {
		conecta();
		envia("#xyz");
		esperaHistorico(pt.getString("ComandoNReconhecido"));
		// The executor of the current connection is captured before the drop, since reconnecting
		// replaces it on buscapreco.
		ExecutorService suporte = gui.buscapreco.thread;
		link.close();
		aceita();
		assertTrue(gui.historico.texto.contains(pt.getString("Desconectado")));
		// o display da conexao anterior para quando o novo comeca
		assertTrue(suporte.awaitTermination(2, TimeUnit.SECONDS));
	}
}
