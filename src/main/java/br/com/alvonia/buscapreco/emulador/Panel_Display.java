/*
 * A two-line, read-only display made of centered, borderless text fields in bold 27-point font
 * with fixed colors. Both fields are 15 columns wide on Windows and 13 columns elsewhere. The
 * setters cut each line to its first 20 characters.
 */
package br.com.alvonia.buscapreco.emulador;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

class Panel_Display extends JPanel {

	public JTextField linha1;
	public JTextField linha2;

	private GridBagLayout layout;
	public boolean isEnable;
	private GridBagConstraints constraints; // constraints layout

	public Font font;

	public Panel_Display() {

		// The os.name property sets the column count of both fields, which changes the preferred
		// width of the panel.
		if (System.getProperty("os.name").startsWith("Windows")) {
			linha1 = new JTextField(15);
			linha2 = new JTextField(15);
		} else {
			linha1 = new JTextField(13);
			linha2 = new JTextField(13);
		}

		layout = new GridBagLayout();
		font = new Font("TimesRoman", Font.BOLD, 27);
		setFont(font);
		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;

		linha1.setHorizontalAlignment(JTextField.CENTER);
		linha2.setHorizontalAlignment(JTextField.CENTER);
		linha1.setFont(font);
		linha2.setFont(font);
		linha1.setBorder(null);
		linha2.setBorder(null);
		// Not editable, so text only changes through setlinha1 and setlinha2.
		linha1.setEditable(false);
		linha2.setEditable(false);

		linha1.setBackground(new Color(0x688812));
		linha2.setBackground(new Color(0x688812));

		linha1.setForeground(new Color(0x05342E));
		linha2.setForeground(new Color(0x05342E));

		setLayout(layout);

		addComponente(linha1, 0, 0, 1, 1);
		addComponente(linha2, 1, 0, 1, 1);

		isEnable = true;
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

	public void setlinha1(String text) {
		// A 25-character string keeps only its first 20 characters; strings of 20 characters or
		// fewer are shown unchanged.
		linha1.setText((text.length() > 20) ? text.substring(0, 20) : text);
	}

	public void setlinha2(String text) {
		linha2.setText((text.length() > 20) ? text.substring(0, 20) : text);
	}
}
