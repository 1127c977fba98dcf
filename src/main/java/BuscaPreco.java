import br.com.alvonia.buscapreco.emulador.Gui;

public class BuscaPreco{
    
    /**
     * Entry point; main returns right after the window is shown.
     */
    public static void main(String args[]){
        Gui gui = new Gui(); //- Criação e exibição da janela principal
        gui.setVisible(true);
    }
}
