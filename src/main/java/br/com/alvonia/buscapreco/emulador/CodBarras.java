/*
 * Takes a typed code in a small panel and passes it to the terminal when the button is pressed,
 * then starts a Timeout worker sized from the configured display time. The field and button sit on
 * a GridBagLayout through one shared constraints object, and setEnable lets the owner lock both
 * controls together.
 */
package br.com.alvonia.buscapreco.emulador;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

class CodBarras extends JPanel{
    private GridBagLayout layout = new GridBagLayout();
    private GridBagConstraints constraints = new GridBagConstraints(); 
    private JTextField ebarras;
    public JButton barrasenviar;
    private Terminal terminal;
    
    public CodBarras(Terminal buscapreco){
        setLayout(layout);
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.NONE;
        terminal = buscapreco;
        
        ebarras = new JTextField(10);
        ebarras.setEditable(true);
        
        barrasenviar = new JButton("Enviar");
        // Prefixes the text with '#' before sending; "789" goes out as "#789". The button then stays
        // disabled for the display time, while the terminal shows the price.
        barrasenviar.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evento){
                try{
                     terminal.sendBarras('#'+ebarras.getText());
                     // If getExib throws because the time field is not a whole number, the code
                     // has already gone to the terminal but no Timeout starts, and the empty catch
                     // hides it; a time of 5 gives 5000 ms.
                     new Thread(new Timeout(CodBarras.this, terminal.conf.getExib() * 1000)).start();
                }catch(Exception e){}
            }});
        
        addComponente(ebarras, 0, 0, 1, 1);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        addComponente(barrasenviar, 1, 0, 2, 1);
    }
    public void setEnable(boolean enable){
        barrasenviar.setEnabled(enable);
        ebarras.setEditable(enable);
    }
    
    /**
     * GridBagLayout.setConstraints stores a copy, so the one constraints object can be changed and
     * reused for each component; linha sets the row and coluna the column.
     */
    private void addComponente(Component c, int linha, int coluna, int largura, int altura){
        constraints.gridx = coluna;
        constraints.gridy = linha;
        constraints.gridwidth = largura;
        constraints.gridheight = altura;
        layout.setConstraints(c,constraints);
        add(c);
    }
    public void setBotaoNome(String nome){
        barrasenviar.setText(nome);
    }
}
