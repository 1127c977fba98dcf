package br.com.alvonia.buscapreco.emulador;

class Controle_Display implements Runnable{
    private Panel_Display display;
    
    private String linha1;
    private String linha2;
    private String linha3;
    private String linha4;
    private int tempo;
    private int pos;
    /**
     * While set, the rotation loop skips updates so a temporary message stays on screen. Volatile:
     * the terminal thread sets it while the rotation loop spins on it.
     */
    public volatile boolean disable;
    public boolean ok;
    
    public Controle_Display(Panel_Display pd, Configuracoes conf){
        display = pd;
        setConfig(conf);
        pos = 1;
        ok = true;
    }
    /**
     * With tempo 5 each pair stays 5000 ms; pos flips after the sleep, so the next unblocked pass
     * shows the other pair. An interrupted sleep leaves the loop and ends rotation.
     */
    @Override
    public void run(){
        disable = false;
        try{
            while(display.isEnable){
                if(!disable){
                if(pos == 1){
                    display.setlinha1(linha1);
                    display.setlinha2(linha2);
                }else if(pos == 2){
                    display.setlinha1(linha3);
                    display.setlinha2(linha4);
                }
                Thread.sleep(tempo*1000, 0);
                pos = (pos == 1) ? 2 : 1;
                }
            }
        }
        catch(Exception e){}
    }
    /**
     * Blocks the calling thread for time seconds, unlike sendPrice, which uses the configured
     * tempo.
     */
    public void sendToDisp(String l1, String l2, int time){
        try{
            disable = true;
            display.setlinha1(l1);
            display.setlinha2(l2);
            Thread.sleep(time*1000, 0);
            disable = false;
        }
        catch(Exception e){}
    }
    public void setConfig(Configuracoes conf){
        disable = true;
        tempo = Integer.parseInt(conf.etime_exib.getText());
        linha1 = conf.el1.getText();
        linha2 = conf.el2.getText();
        linha3 = conf.el3.getText();
        linha4 = conf.el4.getText();
        disable = false;
    }
    public void sendPrice(String l1, String l2){
        try{
            disable = true;
            display.setlinha1(l1);
            display.setlinha2(l2);
            Thread.sleep(tempo*1000, 0);
            disable = false;
        }catch(Exception e){}
    }
    /**
     * Writes a single space to the second line so earlier text there is cleared.
     */
    public void sendPrice(String l1){
        try{
            disable = true;
            display.setlinha1(l1);
            display.setlinha2(" ");
            Thread.sleep(tempo*1000, 0);
            disable = false;
        }catch(Exception e){}
    }
}
