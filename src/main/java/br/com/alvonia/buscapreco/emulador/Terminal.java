/*
 * Runs this emulator's side of a text dialogue with a price server over a socket on port 6500, to
 * the host typed in the configuration form. run() keeps reconnecting while ativo is true: it
 * expects a greeting starting with "#ok", sends an identifier, starts a Controle_Display task on a
 * single-thread executor, then reads messages with readFromSocket and dispatches them by prefix
 * until continua leaves "OK". str_retorno holds the text being dispatched. continua and
 * fim_mensagem end the loops. barras_ok is set by sendBarras and switches the dispatcher from
 * configuration commands to price replies. Sent and received text is echoed to the Historico log.
 */
package br.com.alvonia.buscapreco.emulador;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Classe Terminal. Thread que trata a
 * comunicacao entre o Server e o Emulador.
 * */
class Terminal implements Runnable
{
	/**
	 * Display panel that gets the two text lines through setlinha1/setlinha2; its isEnable flag is
	 * raised after a successful handshake and lowered when a connection attempt fails.
	 */
	Panel_Display pd;
	/**
	 * Log of the traffic; readFromSocket appends what arrives, writeToSocket appends what was
	 * sent, and parse errors are written here too.
	 */
	Historico his;
	/**
	 * Configuration form whose text fields are read to build the #config-style replies and
	 * overwritten by the #r... commands before saveConfig is called.
	 */
	Configuracoes conf;
	Socket sock;
	BufferedInputStream in;
	BufferedOutputStream out;
	/**
	 * Connection state: "OK" keeps the communication loop running and "RESTART" ends it so run()
	 * reconnects; the dispatcher also tests for "NAO".
	 */
	String continua;
	/**
	 * Text of the last read, trimmed to the bytes received; GetComando cuts the handled command
	 * off its front when several arrive together, and a failed read leaves "timeout" here.
	 */
	String str_retorno;
	String str_send;
	String S;
	/**
	 * 1 after #alwayslive disabled the read timeout, 0 after #checklive restored it.
	 */
	int alwayslive;
	/**
	 * 1 from the moment sendBarras sends a barcode until its reply is handled; while 1, the
	 * configuration and message branches are skipped, so any other reply starting with '#' is
	 * taken as a price.
	 */
	int barras_ok;
	/**
	 * ativo drives the connect loop and thread_ok the outer loop; both start true and run()
	 * returns only after both are false.
	 */
	public boolean ativo;
	public boolean thread_ok;
	/**
	 * Single-thread executor running the current Controle_Display; replaced on each new connection
	 * and stopped with shutdownNow on restart or exit.
	 */
	ExecutorService thread;
	/**
	 * False while commands remain in str_retorno; each dispatch branch sets it true, directly or
	 * through GetComando, to end the inner loop.
	 */
	boolean fim_mensagem;
	ResourceBundle idioma;

	/**
	 * Construtor da classe Terminal
	 * @param idioma
	 * @param painel
	 * @param historico
	 * @param configuracoes
	 */
	public Terminal(ResourceBundle idioma, Panel_Display painel, Historico historico,
					Configuracoes configuracoes)
	{
		// Only stores the collaborators and sets the initial flags; no socket is opened until
		// run() executes.
		pd = painel;
		his = historico;
		conf = configuracoes;
		alwayslive = 0;
		barras_ok = 0;
		ativo = true;
		thread_ok = true;
		fim_mensagem = false;
		this.idioma = idioma;
	}

	/**
	 * Metodo responsavel por setar o idioma da Thread
	 * @param idioma
	 */
	public void setLanguage(ResourceBundle idioma)
	{
		// Later display texts and log prefixes use the new bundle, including those of a loop
		// already running.
		this.idioma = idioma;
	}

	/**
	 * Metodo responsvel por extrair o comando da mensagem vinda do servidor
	 * @param tamanho
	 */
	private void GetComando(int tamanho)
	{
		// tamanho is the length of the command just handled, e.g. 6 for "#live?". With str_retorno
		// "#live?#checklive" the character at 6 is '#', so the front is cut to "#checklive" and
		// fim_mensagem stays false, letting the dispatcher loop handle it next.
		if(str_retorno.length() > tamanho)
		{
			if(str_retorno.charAt(tamanho) == '#'){
				fim_mensagem = false;
				str_retorno = str_retorno.substring(tamanho, str_retorno.length());
			}else{
				// Extra text that does not start with '#' is ignored and the message ends.
				fim_mensagem = true;
			}
		}else{
			// Nothing follows the command, so the message is complete.
			fim_mensagem = true;
		}

	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		while (thread_ok) // loop principal da thread
		{
			// Each pass opens a new connection; any exception inside lands in the catch at the
			// bottom and the next pass tries again.
			while (ativo) // loop externo
			{
				try	
				{
					// Fecha o socket da conexao anterior e cria o novo
					if (sock != null)
						sock.close();
					// The host is whatever text the server field holds at this moment, so edits to
					// the form take effect on the next reconnect.
					sock = new Socket(conf.eip_serv.getText(), 6500);

					// Cria os objetos para recepcao e envio de dados.
					in = new BufferedInputStream(sock.getInputStream());
					// writeToSocket and readFromSocket use these fields, so they must be rebuilt
					// for every new socket before any read or write.
					out = new BufferedOutputStream(sock.getOutputStream());

					//Seta um time out para o socket.
					sock.setSoTimeout(120000);

					// From here each read waits at most 120000 ms, two minutes; a longer silence
					// makes readFromSocket report "timeout".
					pd.setlinha1(idioma.getString("Conectado"));
					pd.setlinha2(" ");

					// leitura do test message
					readFromSocket();
					// The greeting must begin with "#ok" in any letter case. A failed read leaves
					// "timeout", which fails the test and is logged as an error; a reply shorter
					// than three characters makes substring throw, sending control to the catch
					// and a reconnect.
					if(str_retorno.substring(0,3).equalsIgnoreCase("#ok"))
					{
						// The terminal identifies itself right after the greeting; server commands
						// are read only after this.
						writeToSocket("#TC502|2.10"); //envia ID do terminal
						his.writeLine("\n");

						pd.isEnable = true;

					    // Cria e inicia a thread que controla o display.
					    Controle_Display cont_disp = new Controle_Display(pd, conf);
					    // para o suporte da conexao anterior, que ainda gira as linhas
					    if (thread != null)
					    	thread.shutdownNow();
					    // A fresh pool per connection, after the previous pool was shut down just
					    // above, so the panel gets a new Controle_Display task.
					    thread = Executors.newFixedThreadPool(1);
					    thread.execute(cont_disp);

						// Set before the loop; readFromSocket and the #restartsoft branch switch
						// it to "RESTART".
						continua = "OK";

						// loop de comunicacao
						while (continua.equals("OK"))
						{
							// Reset for each new read so the dispatcher loop below handles at
							// least one command.
							fim_mensagem = false;
							// At end of stream read returns -1; the substring in readFromSocket
							// then throws, so str_retorno becomes "timeout" and this returns -1.
							// On a socket timeout it returns 0 but continua is already "RESTART".
							// Either way the inner loop logs the disconnect and the communication
							// loop ends.
							if(readFromSocket() == -1)
							{
								// conexao encerrada pelo servidor
								continua = "RESTART";
							}
							// Qualquer outro comando recebido do server.
							while(!fim_mensagem)
							{
								// Branches are tried in order on the front of str_retorno. Those
								// guarded by barras_ok == 0 run only while no barcode reply is
								// pending; #live?, #alwayslive, #checklive and #updconfig? run in
								// either state.
								if(str_retorno.startsWith("#live?"))
								{
									// The command is cut first; the reply does not depend on the
									// rest of the text.
									GetComando(6);									

									writeToSocket("#live");
									his.writeLine("\n");
								}else if(str_retorno.startsWith("#alwayslive"))
								{
									// 11 is the length of "#alwayslive".
									GetComando(11);									

									// A timeout of 0 makes reads block without limit, so an idle
									// connection is no longer dropped after two minutes.
									sock.setSoTimeout(0);
									alwayslive = 1;
									writeToSocket("#alwayslive_ok");
								}else if(str_retorno.startsWith("#checklive"))
								{
									GetComando(10);									

									// Restores the two-minute read timeout set after connecting.
									sock.setSoTimeout(120000);
									alwayslive = 0;
									writeToSocket("#checklive_ok");
								}else if((str_retorno.startsWith("#config?")) && (barras_ok == 0))
								{
									GetComando(8);
	
									// executa configuracao de valores
	
									str_send = "#config";
									// Each field goes out as one length character, the length plus
									// 48, followed by the text: a 5-character text gives '5' and
									// then the text. Lengths of 10 or more go past '9', e.g. 12
									// gives '<'.
									str_send = str_send + (char)(conf.eip_serv.getText().length() + 48);
									str_send = str_send + conf.eip_serv.getText();
									str_send = str_send + (char)(conf.eip_term.getText().length() + 48);
									str_send = str_send + conf.eip_term.getText();
									str_send = str_send + (char)(conf.enet_mask.getText().length() + 48);
									str_send = str_send + conf.enet_mask.getText();
									str_send = str_send + (char)(conf.el1.getText().length() + 48);
									str_send = str_send + conf.el1.getText();
									str_send = str_send + (char)(conf.el2.getText().length() + 48);
									str_send = str_send + conf.el2.getText();
									// The display time is appended as its raw text with no length
									// character, unlike #config02 and #extconfig.
									str_send = str_send + conf.etime_exib.getText();
	
									writeToSocket(str_send);
									his.writeLine("\n");
	
								}else if((str_retorno.startsWith("#config02?")) && (barras_ok == 0))
								{
									// 10 is the length of "#config02?".
									GetComando(10);

									// executa configuracao de valores

									str_send = "#config02";
									str_send = str_send + (char)(conf.eip_serv.getText().length() + 48);
									str_send = str_send + conf.eip_serv.getText();
									str_send = str_send + (char)(conf.eip_term.getText().length() + 48);
									str_send = str_send + conf.eip_term.getText();
									str_send = str_send + (char)(conf.enet_mask.getText().length() + 48);
									str_send = str_send + conf.enet_mask.getText();
									str_send = str_send + (char)(conf.el1.getText().length() + 48);
									str_send = str_send + conf.el1.getText();
									str_send = str_send + (char)(conf.el2.getText().length() + 48);
									str_send = str_send + conf.el2.getText();
									// Adds the el3 and el4 fields to those of #config.
									str_send = str_send + (char)(conf.el3.getText().length() + 48);
									str_send = str_send + conf.el3.getText();
									str_send = str_send + (char)(conf.el4.getText().length() + 48);
									str_send = str_send + conf.el4.getText();
									// The time is parsed and sent as one character, value plus 48,
									// so 5 becomes '5'. Non-numeric text makes parseInt throw,
									// which lands in the outer catch and forces a reconnect.
									str_send = str_send + (char)(Integer.parseInt(conf.etime_exib.getText()) + 48);
	
									writeToSocket(str_send);
									his.writeLine("\n");
	
								}else if((str_retorno.startsWith("#extconfig?")) && (barras_ok == 0)) // Acesso a config estendida
								{
									// 11 is the length of "#extconfig?"; the reply carries every
									// configuration field, each length-prefixed as in #config,
									// then the time character and two flags.
									GetComando(11);									

									// executa configuracao de valores

									str_send = "#extconfig";
									str_send = str_send + (char)(conf.eip_serv.getText().length() + 48);
									str_send = str_send + conf.eip_serv.getText();
									str_send = str_send + (char)(conf.eip_term.getText().length() + 48);
									str_send = str_send + conf.eip_term.getText();
									str_send = str_send + (char)(conf.enet_mask.getText().length() + 48);
									str_send = str_send + conf.enet_mask.getText();
									str_send = str_send + (char)(conf.egateway.getText().length() + 48);
									str_send = str_send + conf.egateway.getText();
									str_send = str_send + (char)(conf.enome_serv.getText().length() + 48);
									str_send = str_send + conf.enome_serv.getText();
									str_send = str_send + (char)(conf.enome_term.getText().length() + 48);
									str_send = str_send + conf.enome_term.getText();
									str_send = str_send + (char)(conf.el1.getText().length() + 48);
									str_send = str_send + conf.el1.getText();
									str_send = str_send + (char)(conf.el2.getText().length() + 48);
									str_send = str_send + conf.el2.getText();
									str_send = str_send + (char)(conf.eend_update.getText().length() + 48);
									str_send = str_send + conf.eend_update.getText();
									str_send = str_send + (char)(conf.euser.getText().length() + 48);
									str_send = str_send + conf.euser.getText();
									str_send = str_send + (char)(conf.epass.getText().length() + 48);
									str_send = str_send + conf.epass.getText();
	
									str_send = str_send + (char)(Integer.parseInt(conf.etime_exib.getText()) + 48);
	
									// The two flags follow the time character directly, '1' for
									// selected and '0' otherwise.
									str_send = str_send + (conf.eip_dinamico.isSelected()?'1':'0');
									str_send = str_send + (conf.ebusca_serv.isSelected()?'1':'0');
	
									writeToSocket(str_send);
									his.writeLine("\n");
	
								}else if((str_retorno.startsWith("#paramconfig?")) && (barras_ok == 0))
								{
									GetComando(13);									

									//executa configuracao de valores

									str_send = "#paramconfig";
									// The same two flag characters that end the #extconfig reply,
									// without the other fields.
									str_send = str_send + (conf.eip_dinamico.isSelected()?'1':'0');
									str_send = str_send + (conf.ebusca_serv.isSelected()?'1':'0');

									writeToSocket(str_send);
									his.writeLine("\n");
	
								}else if(str_retorno.startsWith("#updconfig?"))
								{
									// Answered even while a barcode reply is pending, since this
									// branch has no barras_ok check.
									GetComando(11);									

									// executa configuracao de valores

									str_send = "#updconfig";
									// Same length-prefix layout, limited to the egateway,
									// enome_serv, enome_term, eend_update, euser and epass fields.
									str_send = str_send + (char)(conf.egateway.getText().length() + 48);
									str_send = str_send + conf.egateway.getText();
									str_send = str_send + (char)(conf.enome_serv.getText().length() + 48);
									str_send = str_send + conf.enome_serv.getText();
									str_send = str_send + (char)(conf.enome_term.getText().length() + 48);
									str_send = str_send + conf.enome_term.getText();
									str_send = str_send + (char)(conf.eend_update.getText().length() + 48);
									str_send = str_send + conf.eend_update.getText();
									str_send = str_send + (char)(conf.euser.getText().length() + 48);
									str_send = str_send + conf.euser.getText();
									str_send = str_send + (char)(conf.epass.getText().length() + 48);
									str_send = str_send + conf.epass.getText();
	
									writeToSocket(str_send);
									his.writeLine("\n");
	
								}else if((str_retorno.startsWith("#restartsoft")) && (barras_ok == 0)) // Comando de Restart.
								{
									// Raw bytes are needed because the check below compares signed
									// byte values; ISO-8859-1 maps each character of this text to
									// one byte, so bytes[i] matches charAt(i).
									byte bytes[] = str_retorno.getBytes(StandardCharsets.ISO_8859_1);
	
									// Text after #restartsoft is never dispatched as a further
									// command.
									fim_mensagem = true;
	
									// At least 16 characters are needed: the 12 of "#restartsoft"
									// plus the four check bytes at positions 12 to 15.
									if(str_retorno.length() < 16)
									{
										his.writeLine(idioma.getString("Erro") + "#restartsoft\n\n");
									}else	{
										//Existe no mínimo 16 caracteres na mensagem. Testa.
										if((bytes[12] == -91) && (bytes[13] == -52) &&
										   (bytes[14] == 0x5A) && (bytes[15] == 0x33))
										{
											// Only when all four bytes match does the
											// communication loop end after this message so that
											// run() reconnects.
											continua = "RESTART";
	
											//manda salvar dados
											cont_disp.setConfig(conf);
	
											//para o suporte de execucao
	
											thread.shutdownNow();
	
											// The display and executor are handled before the
											// acknowledgement is sent and the socket closed; the
											// next pass of the connect loop closes it again and
											// opens a new one.
											pd.setlinha1(idioma.getString("Procurando"));
											pd.setlinha2(conf.eip_serv.getText());
	
											//envia comando de recebido #restartsoft_ok
											writeToSocket("#restartsoft_ok");

											sock.close();

											his.writeLine("\n");
										}else{
											// A mismatch in the four bytes only logs an error; the
											// connection stays up.
											his.writeLine(idioma.getString("Erro") + "#restartsoft\n\n");
										}
									}
								}else if(str_retorno.startsWith("#rconf") && (barras_ok == 0)) // Ret config 01
								{
									// Fields use the length prefix of the #config reply. Starting
									// at 6, just past "#rconf", the text "#rconf3abc2de" gives
									// length 3 at index 6, "abc" from 7 to 10, and the next prefix
									// at 6 + 3 + 1 = 10.
									try
									{
									int tamanho_str = 0;
									int posicao_tamanhos = 6;
	
									tamanho_str = str_retorno.charAt(posicao_tamanhos) - 48;
									conf.eip_serv.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.eip_term.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.enet_mask.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.el1.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.el2.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									// The last character is not a length but the display time
									// itself: '7' is stored as the text "7".
									conf.etime_exib.setText(String.format("%d",tamanho_str));
	
									// salva as configuracoes feitas.
									conf.saveConfig();
	
									his.writeLine("\n");
									}
									catch(Exception e)
									{
										// A short or malformed message throws an index error
										// before saveConfig; fields set before the failure keep
										// their new text in the form but nothing is saved.
										his.writeLine(idioma.getString("Erro") + "rconf\n\n");
									}
									finally
									{
										// Always the last command of its message: text after the
										// fields is not dispatched.
										fim_mensagem = true;
									}
								}else if(str_retorno.startsWith("#reconf02") && (barras_ok == 0)) // Ret config 02
								{
									try
									{
									int tamanho_str = 0;
									// Starts after the nine characters of "#reconf02"; same layout
									// as #rconf with el3 and el4 added before the time.
									int posicao_tamanhos = 9;
	
									tamanho_str = str_retorno.charAt(posicao_tamanhos) - 48;
									conf.eip_serv.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.eip_term.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.enet_mask.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.el1.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.el2.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.el3.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.el4.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.etime_exib.setText(String.format("%d",tamanho_str));
	
									// salva as configuracoes feitas.
									conf.saveConfig();
	
									his.writeLine("\n");
									}
									catch(Exception e)
									{
										his.writeLine(idioma.getString("Erro")+ "reconf02\n\n");
									}
									finally
									{
										fim_mensagem = true;
									}
								}else if(str_retorno.startsWith("#rextconf") && (barras_ok == 0)) // Ret config estendida
								{
									try
									{
									int tamanho_str = 0;
									// Starts after the nine characters of "#rextconf"; fields
									// follow the order of the #extconfig reply.
									int posicao_tamanhos = 9;
	
									tamanho_str = str_retorno.charAt(posicao_tamanhos) - 48;
									conf.eip_serv.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.eip_term.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.enet_mask.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.egateway.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.enome_serv.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.enome_term.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.el1.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.el2.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.eend_update.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.euser.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.epass.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.etime_exib.setText(String.format("%d",tamanho_str));
	
									// With the time character at position p, the first flag is
									// read at p + 2, so the character between them is skipped.
									posicao_tamanhos = posicao_tamanhos + 1 + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.eip_dinamico.setSelected(tamanho_str != 0);
	
									// The second flag is read three characters further on,
									// skipping two more; any character other than '0' means
									// selected.
									posicao_tamanhos = posicao_tamanhos + 1 + 1 + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.ebusca_serv.setSelected(tamanho_str != 0);
	
									// salva as configuracoes feitas.
									conf.saveConfig();
	
									//	Envia de volta informando que o comando foi executado
									writeToSocket("#rextconf_ok");
	
									his.writeLine("\n");
									}
									catch(Exception e)
									{
										his.writeLine(idioma.getString("Erro")+ "rextconf\n\n");
									}
									finally
									{
										fim_mensagem = true;
									}
								}else if(str_retorno.startsWith("#rparamconfig") && (barras_ok == 0)) // Ret config Parametros
								{
									try
									{
									// posicao do campo eip_dinamico
									int posicao_tamanhos = 13;
	
									// 13 is the length of "#rparamconfig", so the two flag
									// characters sit at 13 and 14; '0' clears a box and any other
									// character checks it.
									int tamanho_str = str_retorno.charAt(posicao_tamanhos) - 48;
									conf.eip_dinamico.setSelected(tamanho_str != 0);
	
									// posicao do campo ebusca_serv
									posicao_tamanhos = posicao_tamanhos + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.ebusca_serv.setSelected(tamanho_str != 0);
	
									// salva as configuracoes feitas.
									conf.saveConfig();
	
									// envia de volta informando que o comando foi executado
									writeToSocket("#rparamconfig_ok");

									his.writeLine("\n");
									}
									catch(Exception e)
									{
										his.writeLine(idioma.getString("Erro")+ "rparamconfig\n\n");
									}
									finally
									{
										fim_mensagem = true;
									}

								}else if(str_retorno.startsWith("#rupdconfig") && (barras_ok == 0))
								{
									try
									{
									int tamanho_str = 0;
									// Starts after the 11 characters of "#rupdconfig" and fills
									// the six fields of the #updconfig? reply in the same order.
									int posicao_tamanhos = 11;
	
									tamanho_str = str_retorno.charAt(posicao_tamanhos) - 48;
									conf.egateway.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.enome_serv.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.enome_term.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.eend_update.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.euser.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									conf.epass.setText(str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1));
	
									conf.saveConfig();
									his.writeLine("\n");
									}
									catch(Exception e)
									{
										his.writeLine(idioma.getString("Erro") + "rupdconfig\n\n");
									}
									finally
									{
										fim_mensagem = true;
									}
								}else if(str_retorno.startsWith("#mesg") && (barras_ok == 0)) // Mensagem
								{
									try
									{
									int tamanho_str = 0;
									// 5 is the length of "#mesg". For "#mesg2ab1c4x", linha1 is
									// "ab", linha2 is "c" and tempo is 4, with 'x' as the required
									// trailing character.
									int posicao_tamanhos = 5;
									String linha1, linha2;
									int tempo = 0;
	
									tamanho_str = str_retorno.charAt(posicao_tamanhos) - 48;
									linha1 = str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1);
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tamanho_str = str_retorno.charAt(posicao_tamanhos);
									tamanho_str = tamanho_str - 48;
									linha2 = str_retorno.substring(posicao_tamanhos + 1, posicao_tamanhos + tamanho_str + 1);
	
									posicao_tamanhos = posicao_tamanhos + tamanho_str + 1;
									tempo = str_retorno.charAt(posicao_tamanhos) - 48;
									posicao_tamanhos = posicao_tamanhos + 1;
									// o caractere seguinte tem que existir na mensagem
									str_retorno.charAt(posicao_tamanhos);
	
									// Reached only if that trailing character exists; otherwise
									// charAt throws, the message is logged as an error and nothing
									// is shown.
									cont_disp.sendToDisp(linha1, linha2, tempo);
	
									his.writeLine("\n");
									}
									catch(Exception e)
									{
										his.writeLine(idioma.getString("Erro")+ "mesg\n\n");
									}
									finally
									{
										fim_mensagem = true;
									}
								}else if(str_retorno.startsWith("#nfound") && (barras_ok == 1)) // Codigo Nao Encontrado
								{
									// barras_ok is cleared only if sendPrice succeeds; GetComando
									// decides whether a following command is handled.
									GetComando(7);									
									
									try{
										cont_disp.sendPrice(idioma.getString("NaoEncontrado1"),
															idioma.getString("NaoEncontrado2"));
		
										his.writeLine("\n");
										barras_ok = 0;
									}
									catch(Exception ex){}
								}else if(str_retorno.charAt(0) == '#' && (barras_ok == 1)) // Precos
								{
									// For "#Milk|4,99#x", desc is "Milk", preco is "4,99#x" and
									// trataPrice returns "4,99". Without a '|', indexOf gives -1,
									// substring throws before barras_ok is cleared, and the empty
									// catch drops the message.
									try{
									// formato: #<descricao>|<preco>
	
									int posicao_pipe = str_retorno.indexOf("|");
	
									String desc = str_retorno.substring(1, posicao_pipe);
									String preco = str_retorno.substring(posicao_pipe + 1, str_retorno.length());
	
									String price = trataPrice(preco);
	
									barras_ok = 0;
	
									// An empty price, or one starting with '#' (which trataPrice
									// leaves whole), shows the description alone.
									if((price.length() == 0) || price.startsWith("#"))
									{
										cont_disp.sendPrice(desc);
										his.writeLine("\n");
									}else{
										cont_disp.sendPrice(desc, price);
										his.writeLine("\n");
									}
									}catch(Exception e){}
									finally
									{
										fim_mensagem = true;
									}
								}else if(continua.equals("NAO") && (!ativo) && (!thread_ok))
								{
									// Needs continua "NAO" with ativo and thread_ok both false. It
									// stops the display task, closes the connection and shows the
									// not-started texts, after which every loop condition fails
									// and run() finishes.
									thread.shutdownNow();

									sock.close();

									pd.setlinha1(idioma.getString("DisplayNIniciado1"));
									pd.setlinha2(idioma.getString("DisplayNIniciado2"));

									fim_mensagem = true;
								}else if(str_retorno.equals("timeout"))
								{
									// This is the text readFromSocket leaves after a failed read;
									// continua is already "RESTART", so the loop ends after this.
									his.writeLine(idioma.getString("Desconectado") + "\n\n");
									fim_mensagem = true;
								}else{
									// Any other text: with a barcode pending it counts as a failed
									// price reply and barras_ok is cleared; otherwise it is logged
									// as unknown.
									if(barras_ok == 1){
										//deu erro na leitura de matriz de barras
										his.writeLine(idioma.getString("Erro") + "\n\n");
										barras_ok = 0;
									}else{
										his.writeLine(idioma.getString("ComandoNReconhecido") + "\n\n");
									}
									fim_mensagem = true;
								}
							}
						}
					}else{
						his.writeLine(idioma.getString("Erro") + "\n\n");
					}
				}catch (Exception ioException) {
					// Any exception in a connection attempt or in the dialogue lands here; the
					// panel is disabled and shows the server being searched for until the next
					// pass connects.
					pd.isEnable = false;

					pd.setlinha1(idioma.getString("Procurando"));
					pd.setlinha2(conf.eip_serv.getText());
				}
			}
		}

		// sem servidor o suporte do display nunca foi criado
		if (thread != null)
			thread.shutdownNow();

		//fechar a conexao com o socket
		try{
			// sock is null when no socket was ever created; the resulting NullPointerException is
			// swallowed like any close error.
			sock.close();
		}
		catch(Exception ex)
		{
		}

    	// Final display state once run() ends, the same texts as the "NAO" branch.
    	pd.setlinha1(idioma.getString("DisplayNIniciado1"));
		pd.setlinha2(idioma.getString("DisplayNIniciado2"));
	}

	/**
	 * Metodo utilziado para enviar dados para o servidor.
	 * @param data
	 * @return
	 */
	public String writeToSocket(String data)
	{
		try
		{
			// The first flush sends any bytes still buffered; the second sends this message at
			// once instead of waiting for the buffer to fill.
			out.flush();
			// ISO-8859-1 writes one byte per character, so a length character built as length plus
			// 48 goes out as a single byte while it stays at or below 255.
			out.write(data.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();

			// Logged only after a successful write; on failure the error text is returned instead,
			// and the callers in this class ignore the return value.
			his.writeLine(idioma.getString("ParaServer") + data + "\n");
		}catch(Exception e){
			return "Send Error: " + e.getMessage();
		}
		return "OK";
	}

	
	
	/**
	 * Funcao que pega os dados vindos da stream. recebidos do servidor
	 * @return
	 */
	public int readFromSocket()
	{
		// One read of up to 7000 bytes per call; several commands arriving together end up in the
		// same string, which the dispatcher splits with GetComando.
		byte bytes[] = new byte[7000];
		int qtd = 0;

		try
		{
			qtd = in.read(bytes);
			// The whole buffer is decoded, then cut to qtd; ISO-8859-1 maps each byte to one
			// character, so the first qtd characters are exactly the bytes received.
			str_retorno = new String(bytes, StandardCharsets.ISO_8859_1);
			str_retorno = str_retorno.substring(0,qtd);

			his.writeLine(idioma.getString("ParaTerminal") + str_retorno + "\n");
		}
		catch (Exception e)
		{
			// Covers the read timeout, a closed connection and a -1 at end of stream, where
			// substring throws. qtd keeps the value already assigned: 0 on timeout, -1 at end of
			// stream.
			continua = "RESTART";
			str_retorno = "timeout";
			his.writeLine("Timeout.\n");
		}

		return qtd;
	}
	
	

	/**
	 * Metodo que envia dados das barras para o servidor dado uma String passada por parametro.
	 * @param barras
	 */
	public void sendBarras(String barras)
	{
		// Barcodes are sent only while the communication loop is running; otherwise the call does
		// nothing.
		if ("OK".equals(continua))
		{
			// A barcode of zero or one characters is treated as a reading error and not sent.
			if(barras.length() > 1)
			{
				// marcado antes do envio: a resposta pode chegar antes de writeToSocket voltar
				barras_ok = 1;
				writeToSocket(barras);
			}else{
				// erro na leitura da matriz de barras
				his.writeLine(idioma.getString("ErroBarras"));
			}
		}
	}

	/**
	 * Metodo responsavel por tratar os precos lidos da String passada por parametro.
	 * @param preco
	 * @return
	 */
	public String trataPrice(String preco)
	{
		// The price is cut at the first '#' only when that '#' is after index 0: "12,50#x" gives
		// "12,50", while "#x" and "12,50" come back unchanged.
		if(preco.indexOf("#") > 0)
		{
			String price = preco.substring(0, preco.indexOf("#"));
			return price;
		}else{
			return preco;
		}
	}
}
