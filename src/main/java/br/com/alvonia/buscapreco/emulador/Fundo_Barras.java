/*
 * Draws barras.png from the working directory as the background and sizes the panel to the image;
 * the FlowLayout gaps of 197 and 20 place the CodBarras panel over the picture, and codbarras is
 * public so owners can reach it.
 */
package br.com.alvonia.buscapreco.emulador;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class Fundo_Barras extends JPanel{
   private ImageIcon icone;
   public CodBarras codbarras;
   GridBagConstraints constraints;
   FlowLayout layout;

   public Fundo_Barras(Terminal buscapreco){
      icone = new ImageIcon("./images/barras.png");
      codbarras = new CodBarras(buscapreco);
      layout = new FlowLayout(10, 197, 20);
      setLayout(layout);
      add(codbarras);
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
