/*
 * Holds the terminal's network, display and login settings in a Swing form and keeps them in
 * config.txt as key=value lines. The constructor builds the form and calls openConfig, which fills
 * the fields from the file or, if it is absent, writes defaults through createConfig and reads
 * them back. saveConfig validates the fields with verificaIP and length checks, then rewrites the
 * file in the fixed order openConfig depends on, or reloads it when a check fails. setTextos
 * supplies the labels and error prefixes, and other classes read the public fields and getExib
 * directly.
 */
package br.com.alvonia.buscapreco.emulador;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Formatter;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class Configuracoes extends JPanel{
    
    private JLabel ip_serv;
    private JLabel ip_term;
    private JLabel net_mask;
    private JLabel l1;
    private JLabel l2;
    private JLabel l3;
    private JLabel l4;
    private JLabel time_exi;
    private JLabel gateway;
    private JLabel nome_serv;
    private JLabel nome_term;
    private JLabel end_update;
    private JLabel user;
    private JLabel pass;
    private JLabel titulo;
    private JLabel branco; 
    
    /**
     * These fields hold the current settings; Controle_Display reads etime_exib and el1 to el4
     * directly.
     */
    public JTextField eip_serv;   
    public JTextField eip_term;
    public JTextField enet_mask;
    public JTextField el1;
    public JTextField el2;
    public JTextField el3;
    public JTextField el4;
    public JTextField etime_exib;
    public JTextField egateway;
    public JTextField enome_serv;
    public JTextField enome_term;
    public JTextField eend_update;
    public JTextField euser;
    public JTextField epass;
    
    public JCheckBox eip_dinamico;
    public JCheckBox ebusca_serv;
    public JCheckBox logrecord;
    
    private JButton salvar;
    private GridBagLayout layout;
    private GridBagConstraints constraints = new GridBagConstraints();
    
    /**
     * Message prefixes for the validation dialogs; they stay null until setTextos has run.
     */
    private String erroIP;
    private String errolinha;
    private String erroTempo;
    private String erroNome;
    private String erroUsuario;
    private String erroArquivo;
    
    /**
     * Lays out labels in columns 0 and 3 anchored east, their fields in columns 1 and 4 spanning
     * two cells, and the check boxes and Save button in column 6, then fills the fields from
     * config.txt.
     */
    public Configuracoes(){
        layout = new GridBagLayout();
	setLayout(layout);
	
        salvar = new JButton("Salvar");
        salvar.addActionListener(new ActionListener(){ //Adicionando o "OUVINTE" do JButton
            @Override
            public void actionPerformed(ActionEvent evento){
                try{
                    saveConfig();
                }catch(Exception e){}
            }});
        
        ip_serv = new JLabel("IP Servidor: ");
        ip_term = new JLabel("IP Terminal: ");
        net_mask = new JLabel("Máscara de rede: ");
        l1 = new JLabel("Linha1: ");
        l2 = new JLabel("Linha2: ");
        l3 = new JLabel("Linha3: ");
        l4 = new JLabel("Linha4: ");
        time_exi = new JLabel("Tempo exib: ");
        gateway = new JLabel("Gateway: ");
        nome_serv = new JLabel("Servidor de nomes: ");
        nome_term = new JLabel("Nome do Terminal: ");
        end_update = new JLabel("Endereço de atualização: ");
        user = new JLabel("Usuário: ");
        pass = new JLabel("Senha: ");
        titulo = new JLabel(" ");
        branco = new JLabel(" ");
        
        eip_serv = new JTextField(15);
        eip_term = new JTextField(15);
        enet_mask = new JTextField(15);
        el1 = new JTextField(15);
        el2 = new JTextField(15);
        el3 = new JTextField(15);
        el4 = new JTextField(15);
        etime_exib = new JTextField(15);
        
        eip_dinamico = new JCheckBox("IP Dinâmico");
        ebusca_serv = new JCheckBox("Busca Servidor");
        logrecord = new JCheckBox("Registrar Log");
        
        egateway = new JTextField(15);
        enome_serv = new JTextField(15);
        enome_term = new JTextField(15);
        eend_update = new JTextField(15);
        euser = new JTextField(15);
        epass = new JTextField(15);
                              
        constraints.anchor = GridBagConstraints.CENTER;
        // An empty label in row 0 leaves a blank first row above the form.
        addComponente(branco,0,0,1,1);
                
        constraints.anchor = GridBagConstraints.EAST;
        addComponente(ip_serv,1,0,1,1);
        addComponente(ip_term,2,0,1,1);
        addComponente(net_mask,3,0,1,1);
        addComponente(gateway,4,0,1,1);
        addComponente(nome_term,5,0,1,1);
        addComponente(nome_serv,6,0,1,1);
        addComponente(end_update,7,0,1,1);
        
        addComponente(time_exi,1,3,1,1);
        addComponente(l1,2,3,1,1);
        addComponente(l2,3,3,1,1);
        addComponente(l3,4,3,1,1);
        addComponente(l4,5,3,1,1);
        addComponente(user,6,3,1,1);
        addComponente(pass,7,3,1,1);
        
        constraints.anchor = GridBagConstraints.WEST;
        addComponente(eip_dinamico,1,6,1,1);
        addComponente(ebusca_serv,2,6,1,1);
        addComponente(logrecord,3,6,1,1);
        
        constraints.anchor = GridBagConstraints.WEST;
        addComponente(eip_serv,1,1,2,1);
        addComponente(eip_term,2,1,2,1);
        addComponente(enet_mask,3,1,2,1);
        addComponente(egateway,4,1,2,1);
        addComponente(enome_term,5,1,2,1);
        addComponente(enome_serv,6,1,2,1);
        addComponente(eend_update,7,1,2,1);
        
        addComponente(etime_exib,1,4,2,1);
        addComponente(el1,2,4,2,1);
        addComponente(el2,3,4,2,1);
        addComponente(el3,4,4,2,1);
        addComponente(el4,5,4,2,1);
        addComponente(euser,6,4,2,1);
        addComponente(epass,7,4,2,1);
        
        constraints.anchor = GridBagConstraints.CENTER;
        addComponente(salvar,5,6,2,1);
        
        // Loading last means every field exists when openConfig writes into it; Controle_Display
        // parses etime_exib in its constructor, so an empty time field there would throw.
        openConfig();
           
        
    }
    /**
     * Writes the default settings in the same key order openConfig reads; Formatter creates or
     * truncates config.txt relative to the working directory, and a failure is ignored, which
     * openConfig detects by checking whether the file exists afterwards.
     */
    private void createConfig(){
        try{
            Formatter file = new Formatter("config.txt");
            
            file.format("IPServer=%s\n","192.168.0.1");
            file.format("IPTerm=%s\n","192.168.0.20");
            file.format("NetMask=%s\n","255.255.255.0");
            file.format("Gateway=%s\n","192.168.0.1");
            file.format("Name=%s\n","TC300");
            file.format("NameServ=%s\n","192.168.0.2");
            file.format("UpdateAddress=%s\n","http://www.updates.example");
            file.format("Time=%s\n","5");
            file.format("Line1=%s\n","Busca Preco");
            file.format("Line2=%s\n","Exemplo");
            file.format("Line3=%s\n","Passe o produto");
            file.format("Line4=%s\n","no leitor");
            file.format("User=%s\n","exemplo");
            file.format("Pass=%s\n","changeme");
            file.format("IPDinamico=%s\n","0");
            file.format("BuscaServ=%s\n","0");
            
            file.close();
        }
        catch(Exception e){}
    }
    public boolean verificaIP(String IP){
        try{
            int ponto1 = 0;
            int pIP,sIP,tIP,qIP;
            String aux;
            String primeiro,segundo,terceiro,quarto; 
           
            ponto1 = IP.indexOf('.');
            aux = IP.substring(ponto1 + 1);
            primeiro = IP.substring(0,ponto1);
            
            ponto1 = aux.indexOf('.');
            segundo = aux.substring(0,ponto1);
            aux = aux.substring(ponto1 + 1);
            
            ponto1 = aux.indexOf('.');
            terceiro = aux.substring(0,ponto1);
            aux = aux.substring(ponto1 + 1);
            
            quarto = aux.substring(0,aux.length());
            
            pIP = Integer.parseInt(primeiro);
            sIP = Integer.parseInt(segundo);
            tIP = Integer.parseInt(terceiro);
            qIP = Integer.parseInt(quarto);
                        
            // parseInt accepts a leading minus sign, so these checks are what reject a part such
            // as "-1".
            if(pIP < 0 || pIP > 255){
                return false;
            }
            else if(sIP < 0 || sIP > 255){
                return false;
            }
            else if(tIP < 0 || tIP > 255){
                return false;
            }
            else if(qIP < 0 || qIP > 255){
                return false;
            }
            else
                return true;
        }
        catch(Exception e){
            return false;
        }
    }
    /**
     * Runs every check even after one fails, so several dialogs can appear in a row. Only when all
     * pass is config.txt rewritten; otherwise openConfig reloads the file and the user's edits are
     * discarded.
     */
    public void saveConfig(){
        boolean erro = false;
        if(!verificaIP(eip_serv.getText())){
            JOptionPane.showMessageDialog(null,erroIP+eip_serv.getText());
            erro = true;
        }
        if(!verificaIP(eip_term.getText())){
            JOptionPane.showMessageDialog(null,erroIP+eip_term.getText());
            erro = true;
        }
        if(!verificaIP(enet_mask.getText())){
            JOptionPane.showMessageDialog(null,erroIP+enet_mask.getText());
            erro = true;
        }
        if(!verificaIP(egateway.getText())){
            JOptionPane.showMessageDialog(null,erroIP+egateway.getText());
            erro = true;
        }
        if(!verificaIP(enome_serv.getText())){
            JOptionPane.showMessageDialog(null,erroIP+enome_serv.getText());
            erro = true;
        }
        // Each display line may hold at most 20 characters; a 21-character Line3 alone blocks the
        // save.
        if(el1.getText().length() > 20 || el2.getText().length() > 20 || el3.getText().length() > 20 || el4.getText().length() > 20){
            JOptionPane.showMessageDialog(null,errolinha);
            erro = true;
        }
        // The terminal name, and below it the user and password, are capped at 8 characters each.
        if(enome_term.getText().length() > 8){
            JOptionPane.showMessageDialog(null,erroNome);
            erro = true;
        }
        if(euser.getText().length() > 8 || epass.getText().length() > 8 ){
            JOptionPane.showMessageDialog(null,erroUsuario);
            erro = true;
        }
        // Only checks that the time is a whole number, so zero and negative values pass; getExib
        // and Controle_Display parse the same text later.
        try{
            Integer.parseInt(etime_exib.getText());
        }catch(Exception e){
            JOptionPane.showMessageDialog(null,erroTempo);
            erro = true;
        }
        if(!erro){
            try{
                // Keys must stay in this order because openConfig reads by position and skips a
                // fixed count of characters per line instead of matching key names.
                Formatter file = new Formatter("config.txt");
            
                file.format("IPServer=%s\n",eip_serv.getText());
                file.format("IPTerm=%s\n",eip_term.getText());
                file.format("NetMask=%s\n",enet_mask.getText());
                file.format("Gateway=%s\n",egateway.getText());
                file.format("Name=%s\n",enome_term.getText());
                file.format("NameServ=%s\n",enome_serv.getText());
                file.format("UpdateAddress=%s\n",eend_update.getText());
                file.format("Time=%s\n",etime_exib.getText());
                file.format("Line1=%s\n",el1.getText());
                file.format("Line2=%s\n",el2.getText());
                file.format("Line3=%s\n",el3.getText());
                file.format("Line4=%s\n",el4.getText());
                file.format("User=%s\n",euser.getText());
                file.format("Pass=%s\n",epass.getText());
                // Check boxes are stored as 1 or 0, which openConfig compares with "1".
                if(eip_dinamico.isSelected())
                    file.format("IPDinamico=%s\n","1");
                else
                    file.format("IPDinamico=%s\n","0");
                if(ebusca_serv.isSelected())
                    file.format("BuscaServ=%s\n","1");
                else
                    file.format("BuscaServ=%s\n","0");
                file.close();
            }catch(Exception e){
                // On a write failure the form keeps the unsaved values and the dialog shows the
                // exception message after the erroArquivo prefix.
                JOptionPane.showMessageDialog(null,erroArquivo+e.getMessage());
            }
        }else{
            openConfig();
        }
    }
    /**
     * Each nextLine is one setting, and the substring index is the length of its key plus the
     * equals sign, for example 9 for "IPServer=" and 14 for "UpdateAddress=". Lines in another
     * order would load values into the wrong fields. Any exception is swallowed, leaving the
     * fields read so far filled and the rest unchanged.
     */
    private void openConfig(){
        try{
            File configuracoes = new File("config.txt");
            
            if(configuracoes.exists()){
                Scanner file = new Scanner(configuracoes);
                
                eip_serv.setText(file.nextLine().substring(9));
                eip_term.setText(file.nextLine().substring(7));
                enet_mask.setText(file.nextLine().substring(8));
                egateway.setText(file.nextLine().substring(8));
                enome_term.setText(file.nextLine().substring(5));
                enome_serv.setText(file.nextLine().substring(9));
                eend_update.setText(file.nextLine().substring(14));
                
                etime_exib.setText(file.nextLine().substring(5));
                el1.setText(file.nextLine().substring(6));
                el2.setText(file.nextLine().substring(6));
                el3.setText(file.nextLine().substring(6));
                el4.setText(file.nextLine().substring(6));
                euser.setText(file.nextLine().substring(5));
                epass.setText(file.nextLine().substring(5));
                
                // The last two settings use next(), which reads one whitespace-delimited token, so
                // "IPDinamico=1" gives "1" after skipping 11 characters; any other value leaves
                // the box unchecked.
                eip_dinamico.setSelected(file.next().substring(11).equals("1"));
                ebusca_serv.setSelected(file.next().substring(10).equals("1"));
                
                file.close();
            }else{
                createConfig();
                // Read back only if the default file could be written; otherwise the form stays
                // empty.
                if(configuracoes.exists())
                    openConfig();
            }
            
            
        }
        catch(Exception e){}
    }
    
    /**
     * GridBagLayout.setConstraints copies the constraints, so the shared object can be changed
     * between calls; linha is the row and coluna the column.
     */
    private void addComponente(Component c, int linha, int coluna, int largura, int altura){
        constraints.gridx = coluna;
        constraints.gridy = linha;
        constraints.gridwidth = largura;
        constraints.gridheight = altura;
        layout.setConstraints(c,constraints);
        add(c);
    }
    
    /**
     * Locks or unlocks every text field, the IP Dinâmico and Busca Servidor boxes and the Save
     * button together.
     */
    public void setEnable(boolean enable){
        eip_serv.setEditable(enable);
        eip_term.setEditable(enable);
        enet_mask.setEditable(enable);
        egateway.setEditable(enable);
        enome_term.setEditable(enable);
        enome_serv.setEditable(enable);
        eend_update.setEditable(enable);
        etime_exib.setEditable(enable);
        el1.setEditable(enable);
        el2.setEditable(enable);
        el3.setEditable(enable);
        el4.setEditable(enable);
        euser.setEditable(enable);
        epass.setEditable(enable);
        eip_dinamico.setEnabled(enable);
        ebusca_serv.setEnabled(enable);
        salvar.setEnabled(enable);
    }
    /**
     * ResourceBundle.getString throws MissingResourceException for an absent key, which stops the
     * relabelling partway through.
     */
    public void setTextos(ResourceBundle idiomas){
        ip_serv.setText(idiomas.getString("IPServ"));
        ip_term.setText(idiomas.getString("IPCli"));
        net_mask.setText(idiomas.getString("NetMask"));
        l1.setText(idiomas.getString("Linha1"));
        l2.setText(idiomas.getString("Linha2"));
        l3.setText(idiomas.getString("Linha3"));
        l4.setText(idiomas.getString("Linha4"));
        time_exi.setText(idiomas.getString("Tempo"));
        gateway.setText(idiomas.getString("Gateway"));
        nome_serv.setText(idiomas.getString("NomeServ"));
        nome_term.setText(idiomas.getString("NomeTerm"));
        end_update.setText(idiomas.getString("EndUpd"));
        user.setText(idiomas.getString("User"));
        pass.setText(idiomas.getString("Pass"));
        eip_dinamico.setText(idiomas.getString("Dinamico"));
        ebusca_serv.setText(idiomas.getString("Busca"));
        logrecord.setText(idiomas.getString("Log"));
        salvar.setText(idiomas.getString("BotaoSalvar"));
        erroIP = idiomas.getString("erroIP");
        errolinha = idiomas.getString("erroLinha");
        erroTempo = idiomas.getString("erroTempo");
        erroNome = idiomas.getString("erroNome");
        erroUsuario = idiomas.getString("erroUsuario");
        erroArquivo = idiomas.getString("Erro");
    }
    /**
     * Throws NumberFormatException if the time field is not a whole number; CodBarras multiplies
     * the result by 1000 to get milliseconds.
     */
    public int getExib(){
        return Integer.parseInt(etime_exib.getText());
    }
}
