/*
 * Drives the Swing window end to end on files in the working directory. Each test first calls
 * Ambiente.prepara to rewrite config.txt and copy the images, then builds a Gui and works it
 * through its public fields, menu items and buttons, and the shared fecha disposes it afterwards.
 * The tests share config.txt and log/logbp.log on disk, so each one relies on prepara or its own
 * deletes to reset them. Dialog checks run saveConfig on another thread so the test thread can
 * close each dialog with Ambiente.fechaDialogo.
 */
package br.com.alvonia.buscapreco.emulador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Os trabalhos da janela: inicio, configuracoes, idiomas e historico. */
class GuiTest {

	Gui gui;

	/**
	 * Every test must assign gui before it can fail, or this disposal throws a
	 * NullPointerException and hides the real failure.
	 */
	@AfterEach
	void fecha() {
		gui.dispose();
	}

	@Test
	void iniciaComTextosDeTerminalNaoIniciadoEConfigPadrao() throws Exception {
		Ambiente.prepara();
		// Removing the file prepara just wrote makes the Gui start with no config, so it must
		// create config.txt with its defaults.
		Files.deleteIfExists(Path.of("config.txt"));
		gui = new Gui();
		ResourceBundle pt = Ambiente.texto("pt", "BR");

		assertEquals(pt.getString("Titulo"), gui.getTitle());
		assertEquals(pt.getString("MenuTerminal"), gui.Term.getText());
		assertEquals(pt.getString("MenuIdiomas"), gui.languages.getText());
		assertEquals(pt.getString("DisplayNIniciado1"), gui.fundodisplay.panel_display.linha1.getText());
		assertEquals(pt.getString("DisplayNIniciado2"), gui.fundodisplay.panel_display.linha2.getText());
		assertFalse(gui.fundobarras.codbarras.barrasenviar.isEnabled());
		// config.txt criado com os valores padrao e lido de volta no formulario
		List<String> linhas = Files.readAllLines(Path.of("config.txt"));
		assertEquals("IPServer=" + gui.config.eip_serv.getText(), linhas.get(0));
		// Index 7 is the eighth key in the saved order, Time, whose default is 5 instead of the 1
		// that Ambiente.CONFIG uses.
		assertEquals("Time=5", linhas.get(7));
		assertEquals("5", gui.config.etime_exib.getText());
		// config.txt que nao pode ser criado: o formulario abre vazio
		Files.delete(Path.of("config.txt"));
		// The link points into a directory the test never creates, so config.txt can be neither
		// created nor read through it.
		Files.createSymbolicLink(Path.of("config.txt"), Path.of("falta/config.txt"));
		assertEquals("", new Configuracoes().eip_serv.getText());

		// a janela fixa de 920x685, com bordas e titulo, mostra tudo, mesmo com a barra de rolagem
		// do historico
		for (int i = 0; i < 20; i++)
			gui.historico.writeLine("linha\n");
		Dimension tudo = gui.getRootPane().getPreferredSize();
		// The preferred size of the content must fit inside the fixed frame after the border and
		// title allowance. Twenty lines are written first so the history already shows its scroll
		// bar.
		assertTrue(tudo.width <= 920 - 16 && tudo.height <= 685 - 38, tudo.toString());
	}

	@Test
	void salvarGravaNaOrdemLidaEMostraCadaErro() throws Exception {
		Ambiente.prepara();
		gui = new Gui();
		Configuracoes c = gui.config;
		c.eip_term.setText("127.0.0.9");
		c.el4.setText("Linha nova");
		c.ebusca_serv.setSelected(true);
		c.saveConfig();

		List<String> chaves = new ArrayList<>();
		for (String linha : Files.readAllLines(Path.of("config.txt")))
			chaves.add(linha.substring(0, linha.indexOf('=')));
		assertEquals(List.of("IPServer", "IPTerm", "NetMask", "Gateway", "Name", "NameServ", "UpdateAddress",
				"Time", "Line1", "Line2", "Line3", "Line4", "User", "Pass", "IPDinamico", "BuscaServ"), chaves);
		Configuracoes lida = new Configuracoes();
		assertEquals("127.0.0.9", lida.eip_term.getText());
		assertEquals("Linha nova", lida.el4.getText());
		assertEquals("user", lida.euser.getText());
		assertTrue(lida.ebusca_serv.isSelected());

		// Kept so the test can later show that a save rejected by validation leaves the file byte
		// for byte unchanged.
		String salvo = Files.readString(Path.of("config.txt"));
		c.egateway.setText("1.2.3");
		// Each value is one character over its limit: 21 characters for a display line, and 9 each
		// for the terminal name and the password.
		c.el3.setText("123456789012345678901");
		c.enome_term.setText("123456789");
		c.epass.setText("123456789");
		c.etime_exib.setText("2s");
		// saveConfig opens its error dialogs from another thread so this thread can close them.
		// Exactly five dialogs are expected, in field order: gateway IP, line, name, user and
		// time.
		CompletableFuture<Void> salvar = CompletableFuture.runAsync(c::saveConfig);
		List<String> mensagens = new ArrayList<>();
		for (int i = 0; i < 5; i++)
			mensagens.add(Ambiente.fechaDialogo());
		salvar.get();

		ResourceBundle pt = Ambiente.texto("pt", "BR");
		assertEquals(List.of(pt.getString("erroIP") + "1.2.3", pt.getString("erroLinha"), pt.getString("erroNome"),
				pt.getString("erroUsuario"), pt.getString("erroTempo")), mensagens);
		assertEquals(salvo, Files.readString(Path.of("config.txt")));
		assertEquals("127.0.0.1", c.egateway.getText());
		assertEquals("1", c.etime_exib.getText());

		// config.txt que nao abre para gravar: o erro aparece
		Files.delete(Path.of("config.txt"));
		Files.createSymbolicLink(Path.of("config.txt"), Path.of("falta/config.txt"));
		salvar = CompletableFuture.runAsync(c::saveConfig);
		String erro = Ambiente.fechaDialogo();
		// The message starts with the generic error text followed by the file name, and the full
		// text is given as the failure message.
		assertTrue(erro.startsWith(pt.getString("Erro") + "config.txt"), erro);
		salvar.get();
	}

	@Test
	void cadaIdiomaTrocaOsTextosDaJanelaEDoTerminal() throws Exception {
		Ambiente.prepara();
		gui = new Gui();
		String[] chaves = { "MenuTerminal", "ItemIniciar", "ItemParar", "MenuIdiomas", "BotaoBarras",
				"TituloMensagens", "BotaoLimpar", "BotaoSalvar", "IPServ", "IPCli", "NetMask", "Gateway", "NomeTerm",
				"NomeServ", "EndUpd", "Tempo", "Linha1", "Linha2", "Linha3", "Linha4", "User", "Pass", "Dinamico",
				"Busca", "Log" };
		// Each row holds a menu item and the locale whose bundle it should load. The Spanish entry
		// uses the country code "EP" exactly as the bundle lookup receives it.
		Object[][] idiomas = { { gui.ingles, "en", "US" }, { gui.espanhol, "es", "EP" }, { gui.portugues, "pt", "BR" },
				{ gui.italiano, "it", "IT" } };
		Set<String> titulos = new HashSet<>();
		ResourceBundle texto = null;
		for (Object[] idioma : idiomas) {
			((JMenuItem) idioma[0]).doClick();
			texto = Ambiente.texto((String) idioma[1], (String) idioma[2]);
			// Collects labels, buttons and menu texts from the whole root pane, menus included, so
			// every key must appear somewhere on screen.
			Set<String> mostrados = Ambiente.textos(gui.getRootPane());
			for (String chave : chaves)
				assertTrue(mostrados.contains(texto.getString(chave)), idioma[1] + ": " + chave);
			assertEquals(texto.getString("Titulo"), gui.getTitle());
			titulos.add(gui.getTitle());
		}
		// Four distinct titles show that each language really changes the window.
		assertEquals(4, titulos.size());

		// italiano: as mensagens de erro do formulario e os textos que o terminal escreve
		gui.config.etime_exib.setText("x");
		CompletableFuture<Void> salvar = CompletableFuture.runAsync(gui.config::saveConfig);
		assertEquals(texto.getString("erroTempo"), Ambiente.fechaDialogo());
		salvar.get();
		gui.iniciar.doClick();
		assertEquals(texto.getString("Procurando"), Ambiente.espera(gui.fundodisplay.panel_display.linha1,
				texto.getString("Procurando")));
		gui.parar.doClick();
	}

	@Test
	void limparApagaATelaERegistrarLogGravaComCabecalho() throws Exception {
		Ambiente.prepara();
		Files.createDirectories(Path.of("log"));
		Files.deleteIfExists(Path.of("log/logbp.log"));
		gui = new Gui();
		Historico h = gui.historico;
		// Logging is switched on before the write, so this single line creates log/logbp.log,
		// which was deleted above.
		gui.config.logrecord.setSelected(true);
		h.writeLine("Mensagem de teste\n");

		String log = Files.readString(Path.of("log/logbp.log"));
		// The log opens with a CRLF and a separator line carrying the date from h.getDate, and
		// each entry ends with " - " followed by the message.
		assertTrue(log.startsWith("\r\n=========== " + h.getDate()), log);
		assertTrue(log.endsWith(" - Mensagem de teste\n"), log);
		// The third child of the history panel is the scroll pane whose view is the text area
		// being checked.
		JTextArea tela = (JTextArea) ((javax.swing.JScrollPane) h.getComponent(2)).getViewport().getView();
		assertTrue(tela.getText().endsWith("Mensagem de teste\n"));
		for (java.awt.Component botao : h.getComponents())
			if (botao instanceof JButton)
				((JButton) botao).doClick();
		// After every button in the panel is clicked, the screen holds only a single newline.
		assertEquals("\n", tela.getText());
	}
}
