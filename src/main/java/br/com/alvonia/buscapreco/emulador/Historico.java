/*
 * A panel that collects terminal messages in a read-only text area. When the settings' logrecord
 * box is checked, it also appends each message to a log file. texto holds the full history, and
 * each writeLine rewrites the whole area from it. contalog counts the lines logged since the last
 * Stop, so the first line written afterwards is preceded by a date header.
 */
package br.com.alvonia.buscapreco.emulador;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class Historico extends JPanel {

	private JTextArea mensagens;
	private JLabel titulo;
	private JLabel branco;
	private JButton blimpar;

	private GridBagLayout layout; // Layout manager
	private GridBagConstraints constraints; // constraints layout
	private Configuracoes config;
	String texto;
	String logfile;
	/**
	 * Zero means the next logged line must first write the date header; Gui resets it to 0 on
	 * Stop.
	 */
	int contalog;

	public Historico(Configuracoes conf) {

		config = conf;

		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		
		logfile = "./log/logbp.log";

		setLayout(layout);

		contalog = 0;

		branco = new JLabel(" ");

		titulo = new JLabel("Mensagens");
		blimpar = new JButton("Limpar");

		blimpar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Clears only the on-screen buffer, leaving a single newline; the log file is
				// unaffected.
				texto = "\n";
				mensagens.setText(texto);
			}
		});

		mensagens = new JTextArea(15, 35);
		mensagens.setEditable(true);
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		addComponente(blimpar, 3, 0, 1, 1);
		constraints.fill = GridBagConstraints.NONE;
		addComponente(branco, 0, 0, 1, 1);
		addComponente(new JScrollPane(mensagens), 2, 0, 1, 1);
		constraints.anchor = GridBagConstraints.WEST;
		addComponente(titulo, 1, 0, 1, 1);

		// The area is made read-only after layout, so users cannot type into it.
		mensagens.setEditable(false);

		// The seed text is not shown yet; it appears only on the first writeLine, which sets the
		// area from texto.
		texto = "Terminal Iniciado!\n\n";

	}

	public String getDateTime() {
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	public String getHour() {
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	public String getDate() {
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Appends text as given, so callers must supply their own line breaks.
	 */
	public void writeLine(String text) {
		texto += text;
		mensagens.setText(texto);
		gravaLog(text);
	}

	public void gravaLog(String text) {
		if (config.logrecord.isSelected()) {
			// A header is written only when contalog is 0. contalog rises only after a line is
			// written successfully, so a failed line write leaves it at 0 and the header is
			// written again on the next call.
			if (contalog == 0)
				try {
					String strdata = getDateTime();
					BufferedWriter out = new BufferedWriter(new FileWriter(
							logfile, true));
					out.write("\r\n=========== " + strdata + " ==========="
							+ "\r\n");
					out.close();
				} catch (Exception e) {
					System.out.println("Erro escreve Data");
				}
			try {
				// Each call opens the file in append mode and closes it after writing a single
				// line.
				BufferedWriter out = new BufferedWriter(new FileWriter(logfile,
						true));

				out.write(getHour() + " - " + text);
				out.close();
				contalog++;
			} catch (Exception e) {

			}
		}
	}

	private void addComponente(Component c, int linha, int coluna, int largura,
			int altura) {
		constraints.gridx = coluna; // coluna na grade
		constraints.gridy = linha; // linha na grade
		constraints.gridwidth = largura; // largura da coluna
		constraints.gridheight = altura; // altura da linha
		layout.setConstraints(c, constraints); // configura o layout
		add(c); // adiciona o componente no layout
	}

	public void setNome(String titulo, String botao) {
		blimpar.setText(botao);
		this.titulo.setText(titulo);
	}
}
