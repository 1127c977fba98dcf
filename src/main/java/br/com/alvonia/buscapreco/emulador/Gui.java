/*
 * Builds the emulator window and runs one Terminal through a single-thread executor. Text comes
 * from the "Texto" resource bundle for the current locale. The display panel, history and settings
 * are created first, because Terminal is built from them, and they are then placed on a grid. The
 * Terminal menu toggles shared flags on the Terminal, the settings panel and the barcode input.
 * Each language item reloads the bundle and pushes the new text into every component, the Terminal
 * included.
 */
package br.com.alvonia.buscapreco.emulador;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class Gui extends JFrame {

	Historico historico;
	Fundo_Barras fundobarras;
	Fundo_Display fundodisplay;
	Configuracoes config;

	GridBagConstraints constraints; // layout constraints
	GridBagLayout layout;

	Terminal buscapreco;
	/**
	 * Pool of one thread: if Start is pressed while an earlier run of buscapreco is still
	 * executing, the new submission waits in the queue.
	 */
	ExecutorService thread;
	Locale local;

	JMenuBar barra_de_menu;
	JMenu Term;
	JMenu languages;
	JMenuItem iniciar;
	JMenuItem parar;
	JMenuItem portugues;
	JMenuItem espanhol;
	JMenuItem ingles;
	JMenuItem italiano;

	ResourceBundle idiomas;

	public Gui() {

		// Must run before any idiomas.getString call, because idiomas is null until this loads the
		// bundle.
		setLanguage("BR", "pt");

		this.setIconImage(getToolkit().getImage("./images/Favicon32.png"));

		setTitle(idiomas.getString("Titulo"));

		this.setSize(920, 685);
		this.setResizable(false);

		// Cria a Barra do Menu
		barra_de_menu = new JMenuBar();

		// terminal
		Term = new JMenu(idiomas.getString("MenuTerminal"));
		iniciar = new JMenuItem(idiomas.getString("ItemIniciar"));
		parar = new JMenuItem(idiomas.getString("ItemParar"));
		// Start begins enabled and Stop disabled; the two handlers swap these so only one item is
		// usable at a time.
		iniciar.setEnabled(true);
		parar.setEnabled(false);
		Term.add(iniciar);
		Term.add(parar);

		// Languages
		languages = new JMenu(idiomas.getString("MenuIdiomas"));
		portugues = new JMenuItem("Português");
		ingles = new JMenuItem("English");
		espanhol = new JMenuItem("Español");
		italiano = new JMenuItem("Italiano");

		languages.add(ingles);
		languages.add(espanhol);
		languages.add(italiano);
		languages.add(portugues);

		barra_de_menu.add(Term);
		barra_de_menu.add(languages);

		setJMenuBar(barra_de_menu);

		layout = new GridBagLayout();
		setLayout(layout);

		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;

		config = new Configuracoes();

		fundodisplay = new Fundo_Display();

		historico = new Historico(config);

		// Terminal takes fundodisplay's panel_display, historico and config, so those three are
		// built first; historico itself needs config.
		buscapreco = new Terminal(idiomas, fundodisplay.panel_display, historico,
				config);

		fundobarras = new Fundo_Barras(buscapreco);

		// Grid as (row, column): display at (0,0), barcode panel at (1,0), config at (3,0)
		// spanning two columns, and history at (0,1) spanning three rows with vertical fill.
		constraints.anchor = GridBagConstraints.SOUTH;
		addComponente(fundobarras, 1, 0, 1, 1);
		constraints.anchor = GridBagConstraints.NORTH;
		addComponente(fundodisplay, 0, 0, 1, 1);
		constraints.anchor = GridBagConstraints.CENTER;
		addComponente(config, 3, 0, 2, 1);
		constraints.fill = GridBagConstraints.VERTICAL;
		addComponente(historico, 0, 1, 1, 3);
		// Barcode input stays disabled until Start is chosen.
		fundobarras.codbarras.setEnable(false);

		thread = Executors.newFixedThreadPool(1);

		fundodisplay.panel_display.setlinha1(idiomas
				.getString("DisplayNIniciado1"));
		fundodisplay.panel_display.setlinha2(idiomas
				.getString("DisplayNIniciado2"));

		// Stop re-enables settings and resets contalog to 0, so the next logged line gets a fresh
		// date header in Historico.gravaLog. It only clears flags on the Terminal and does not
		// wait for the running task to end.
		parar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				config.setEnable(true);
				historico.contalog = 0;
				parar.setEnabled(false);
				iniciar.setEnabled(true);
				fundobarras.codbarras.setEnable(false);
				buscapreco.ativo = false;
				buscapreco.thread_ok = false;
				buscapreco.continua = "NAO";
			}
		});

		iniciar.addActionListener(new ActionListener() {
			// The flags are set before execute, so the submitted run starts with ativo and
			// thread_ok already true.
			public void actionPerformed(ActionEvent evt) {
				config.setEnable(false);
				parar.setEnabled(true);
				iniciar.setEnabled(false);
				fundobarras.codbarras.setEnable(true);
				buscapreco.ativo = true;
				buscapreco.thread_ok = true;
				thread.execute(buscapreco);
			}
		});

		// Each language item follows the same two steps: load the bundle for the locale, then
		// relabel with TrocaIdioma.
		portugues.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setLanguage("BR", "pt");
				TrocaIdioma();
			}
		});
		ingles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setLanguage("US", "en");
				TrocaIdioma();

			}
		});
		espanhol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setLanguage("EP", "es");
				TrocaIdioma();
			}
		});
		italiano.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setLanguage("IT", "it");
				TrocaIdioma();
			}
		});

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				System.exit(0);
			}
		});

		// Applies the initial labels that TrocaIdioma later reapplies on each language change.
		fundobarras.codbarras.setBotaoNome(idiomas.getString("BotaoBarras"));
		historico.setNome(idiomas.getString("TituloMensagens"),
				idiomas.getString("BotaoLimpar"));
		config.setTextos(idiomas);
	}

	/**
	 * Reuses the shared constraints object for each component. GridBagLayout.setConstraints stores
	 * a copy, so later changes to anchor or fill do not affect components already added.
	 */
	private void addComponente(Component c, int linha, int coluna, int largura,
			int altura) {
		constraints.gridx = coluna; // coluna na grade
		constraints.gridy = linha; // linha na grade
		constraints.gridwidth = largura; // largura da coluna
		constraints.gridheight = altura; // altura da linha
		layout.setConstraints(c, constraints); // configura o layout
		add(c); // adiciona o componente no layout
	}

	private void setLanguage(String pais, String idioma) {
		// Locale takes the language first and the country second. getBundle falls back to a less
		// specific bundle and throws MissingResourceException if none is found.
		local = new Locale(idioma, pais);
		idiomas = ResourceBundle.getBundle("Texto", local);
	}

	private void TrocaIdioma() {
		this.setTitle(idiomas.getString("Titulo"));
		Term.setText(idiomas.getString("MenuTerminal"));
		iniciar.setText(idiomas.getString("ItemIniciar"));
		parar.setText(idiomas.getString("ItemParar"));
		languages.setText(idiomas.getString("MenuIdiomas"));
		fundobarras.codbarras.setBotaoNome(idiomas.getString("BotaoBarras"));
		historico.setNome(idiomas.getString("TituloMensagens"),
				idiomas.getString("BotaoLimpar"));
		config.setTextos(idiomas);
		// Also passes the bundle to Terminal, which the constructor does not do because Terminal
		// already received idiomas when it was created.
		buscapreco.setLanguage(idiomas);
	}
}
