/*
 * Disables barras.barrasenviar, sleeps tempo milliseconds on the running thread, then enables it
 * again.
 */
package br.com.alvonia.buscapreco.emulador;

public class Timeout implements Runnable{
	private int tempo;
	private CodBarras barras;
	
	public Timeout(CodBarras barras,int tempo){		
		this.tempo = tempo;
		this.barras = barras;
	}
	
	public void run() {
		try{	
			barras.barrasenviar.setEnabled(false);
			Thread.sleep(tempo);		    
		    barras.barrasenviar.setEnabled(true);
		}catch(Exception e){}
	}	
}
