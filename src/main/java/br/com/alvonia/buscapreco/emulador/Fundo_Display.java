/*
 * Draws display.png as the background, sizes the panel to the image and places a Panel_Display on
 * it through FlowLayout gaps. The gaps differ when os.name starts with "Windows" (91 and 120
 * instead of 88 and 122), shifting where the display sits.
 */
package br.com.alvonia.buscapreco.emulador;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class Fundo_Display extends JPanel{
   private ImageIcon icone;
   public Panel_Display panel_display;
   FlowLayout layout;
   
   public Fundo_Display(){
	  icone = new ImageIcon("./images/display.png");
	  panel_display = new Panel_Display();
      if (System.getProperty("os.name").startsWith("Windows"))
    	  layout = new FlowLayout(10, 91, 120);
      else
    	  layout = new FlowLayout(10, 88, 122);
      setLayout(layout);
      add(panel_display);
	}
   @Override
   public void paintComponent (Graphics g){
      super.paintComponent(g);
      icone.paintIcon(this,g,0,0);
   }
   @Override
   public Dimension getPreferredSize(){
      return new Dimension(icone.getIconWidth(), icone.getIconHeight());
   }
}
