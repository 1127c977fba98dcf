package br.com.alvonia.buscapreco.emulador;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

/**
 * Apoio dos testes: config.txt apontando para 127.0.0.1 com tempo de exibicao de 1 segundo,
 * as imagens, os dialogos do JOptionPane e os textos da janela.
 */
class Ambiente {

	static final String CONFIG = "IPServer=127.0.0.1\nIPTerm=127.0.0.2\nNetMask=255.255.255.0\n"
			+ "Gateway=127.0.0.1\nName=TC300\nNameServ=127.0.0.1\nUpdateAddress=http://localhost/upd\n"
			+ "Time=1\nLine1=Linha um\nLine2=Linha dois\nLine3=Linha tres\nLine4=Linha quatro\n"
			+ "User=user\nPass=pass\nIPDinamico=0\nBuscaServ=0\n";

	/**
	 * config.txt de teste e as imagens da raiz do projeto, lidas de ./images como na janela iniciada
	 * pelo README (o Toolkit guarda a imagem que faltou, entao vem antes da primeira Gui).
	 */
	static void prepara() throws Exception {
		Files.deleteIfExists(Path.of("config.txt"));
		Files.writeString(Path.of("config.txt"), CONFIG);
		Files.createDirectories(Path.of("images"));
		for (String nome : new String[] { "display.png", "barras.png" })
			Files.copy(Path.of("../../images", nome), Path.of("images", nome), StandardCopyOption.REPLACE_EXISTING);
	}

	static ResourceBundle texto(String idioma, String pais) {
		return ResourceBundle.getBundle("Texto", new Locale(idioma, pais));
	}

	/** Espera o proximo dialogo do JOptionPane, fecha-o e devolve a sua mensagem. */
	static String fechaDialogo() throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane painel = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					w.dispose();
					return String.valueOf(painel.getMessage());
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Textos de todos os rotulos, botoes, caixas e menus abaixo de c. */
	static Set<String> textos(Container c) {
		Set<String> textos = new HashSet<>();
		Component[] filhos = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component f : filhos) {
			if (f instanceof JLabel)
				textos.add(((JLabel) f).getText());
			if (f instanceof AbstractButton)
				textos.add(((AbstractButton) f).getText());
			if (f instanceof Container)
				textos.addAll(textos((Container) f));
		}
		return textos;
	}

	/** Espera ate o texto do campo ser o esperado, por no maximo 5 segundos. */
	static String espera(javax.swing.text.JTextComponent campo, String esperado) throws Exception {
		for (int i = 0; i < 100 && !esperado.equals(campo.getText()); i++)
			Thread.sleep(50);
		return campo.getText();
	}
}
