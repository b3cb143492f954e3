/*
 * Shows blocking alert dialogs on a host activity and can email their content over SMTP. One flow
 * reports an exception with its stack trace. The other sends pending time records, and a restore
 * path resets the local database. Mail is built on the calling thread and sent by SendMailTask on
 * a background thread. That task then shows a result dialog whose button either resets the app or
 * stops the service and ends the process, depending on the finalize and aviso flags passed down
 * the chain. Every dialog consumes the back key, so the user can leave it only through one of its
 * buttons.
 */
package br.com.dorvotia.mobponto.excpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.MyService;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Although this class extends Activity, it is created with a constructor and builds every dialog,
 * intent and progress view on the activity passed in, not on itself.
 */
public class ShowError extends Activity {
	
	/**
	 * The host activity that owns all dialogs. It is also the activity finished before the process
	 * exits.
	 */
	private Activity activity;

	/**
	 * Login used by the Authenticator built in createSessionObject.
	 */
	private final String username = "app@company.example";
	private final String password = "PLACEHOLDER_PASSWORD";

	/**
	 * Each address is also used as its own display name in createMessage.
	 */
	private final String FROM = "app@company.example";
	private final String TO = "support@company.example";

	private final String SMTP = "smtp.company.example";
	/**
	 * Submission port, used together with the STARTTLS property set in createSessionObject.
	 */
	private final String PORT = "587";
	
	public ShowError(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * A non-null e produces a failure report in which info is shown as the code. A null e treats
	 * info as the time records to send. finalize is carried into sendMail, and for failure reports
	 * it also decides whether the neutral button exits or only dismisses.
	 */
	public void show(String info, Exception e, final boolean finalize) {
		try {
			final AlertDialog alert = new AlertDialog.Builder(this.activity).create();
			final String msg;
			if (e != null) {
				alert.setTitle("Aviso Falha");
				// Writes the full stack trace into a string so it can appear in the dialog and in
				// the mail body.
				StringWriter st = new StringWriter();
				PrintWriter pw = new PrintWriter(st);
				e.printStackTrace(pw);
				// msg is final because the anonymous listeners below capture it.
				msg = "Code: " + info + "\n\nMessage:\n" + e.getMessage() + "\n\nTrace:\n" + st;
				alert.setMessage(msg);
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "NOTIFICAR", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// aviso is false here, so after any send attempt the result dialog's OK
						// button stops the service and exits, whether finalize is true or false.
						sendMail("Notificação MobPonto: " + AppController.codeMobile + " - " + AppController.APP_VERSION, msg, finalize, false);
					}
				});
				if (finalize) {
					alert.setButton(DialogInterface.BUTTON_NEUTRAL, "ENCERRAR", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// A failure while stopping the service is ignored so the shutdown
							// still reaches closeApp and exit.
							try { activity.stopService(new Intent(activity, MyService.class)); } catch (Exception ex) { }
							AppController.closeApp();
							if (activity != null) {
								activity.finish();
							}
							// Exit status 1 ends the whole process right after the activity is
							// finished.
							System.exit(1);
						}
					});
				} else {
					alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
				}
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Returning true consumes the back key so it cannot dismiss the dialog;
						// other keys are left to default handling.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return false;
					}
				});
			} else {
				// Lines are joined with <br/> because the mail body is sent as HTML.
				msg = "CodMobile: " + AppController.codeMobile + "<br/>Versao: " + AppController.APP_VERSION + "<br/>Pontos:<br/>" + info;
				alert.setTitle("Enviar Pontos");
				alert.setMessage("Enviar pontos por e-mail para a Acme.");
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "ENVIAR", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Both flags are false, so the result dialog's OK button ends the process.
						sendMail("Pontos: " + AppController.user + " - " + AppController.codeMobile, msg, false, false);
					}
				});
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return false;
					}
				});
			}
			alert.show();
		} catch (final Throwable th) {
			throw th;
		}
	}
	
	/**
	 * With finalize, CONTINUAR restores the app when pontosSEND is empty, and otherwise first
	 * offers to mail the pending records. Without finalize, OK only finishes the host activity. A
	 * null msg still shows a dialog, but one with no title, text or buttons.
	 */
	public void showAlert(String msg, final boolean finalize, final String pontosSEND) {
		try {
			
			// The mail body is built before the dialog so the click listener can capture it;
			// pontosSEND is appended as given.
			final String email = "User: " + AppController.user + "<br/>CodMobile: " + AppController.codeMobile + "<br/>Versao: " + AppController.APP_VERSION 
					+ "<br/>Pontos:<br/>" + pontosSEND;
			
			final AlertDialog alert = new AlertDialog.Builder(this.activity).create();
			if (msg != null) {
				alert.setTitle("Aviso");
				alert.setMessage(msg);
				if (finalize) {
					alert.setButton(DialogInterface.BUTTON_NEUTRAL, "CONTINUAR", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (StringUtils.isEmpty(pontosSEND)) {
								DbAdapter dbAdapter = null;
								try {
									// The adapter is opened, reset and reloaded, and it is closed
									// in finally even when a step fails. A failure is only
									// printed, and the success dialog below appears anyway.
									dbAdapter = new DbAdapter(activity.getApplicationContext());
									dbAdapter.open();
									dbAdapter.resetApp();
									dbAdapter.loadConfigs();
								} catch (final Exception ex) {
									ex.printStackTrace();
								} finally {
									if (dbAdapter != null) {
										dbAdapter.close();
									}
								}
								dialog("Aplicativo restaurado com sucesso!", finalize);
							} else {
								// aviso true makes the task's result dialog reset the database
								// after the send, whether or not the send succeeded.
								dialogSendMail(email, true);
							}
						}
					});
				} else {
					alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (activity != null) {
								activity.finish();
							}
						}
					});
				}
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return false;
					}
				});
			}
			alert.show();
		} catch (final Throwable th) {
			throw th;
		}
	}
	
	/**
	 * Shows a single ENCERRAR button; it ends the process only when finalize is true and otherwise
	 * just dismisses.
	 */
	private void dialog(String msg, final boolean finalize) {
		try {
			final AlertDialog alert = new AlertDialog.Builder(this.activity).create();
			alert.setTitle("Aviso");
			alert.setMessage(msg);
			alert.setButton(DialogInterface.BUTTON_POSITIVE, "ENCERRAR", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					if (finalize) {
						try { activity.stopService(new Intent(activity, MyService.class)); } catch (Exception ex) { }
						AppController.closeApp();
						if (activity != null) {
							activity.finish();
						}
						System.exit(1);
					}
				}
			});
			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
			alert.show();
		} catch (final Throwable th) {
			throw th;
		}
	}
	
	/**
	 * Always sends with finalize true, so the send result leads either to a reset (aviso true) or
	 * to process exit.
	 */
	private void dialogSendMail(final String msg, final boolean aviso) {
		try {
			final AlertDialog alert = new AlertDialog.Builder(this.activity).create();
			alert.setTitle("Enviar Pontos");
			alert.setMessage("Existem pontos não enviados. Enviar pontos por e-mail para a Acme.");
			alert.setButton(DialogInterface.BUTTON_POSITIVE, "ENVIAR", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					sendMail("Pontos: " + AppController.user + " - " + AppController.codeMobile, msg, true, aviso);
				}
			});
			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
			alert.show();
		} catch (final Throwable th) {
			throw th;
		}
	}
	
	/**
	 * Newlines become <br/> for the HTML body, and the UID is appended. If the message cannot be
	 * built, the exception is printed, no task starts and no follow-up dialog appears.
	 */
	private void sendMail(String assunto, String msg, boolean finalize, boolean aviso) {
		Session session = createSessionObject();
		try {
			Message message = createMessage(assunto, msg.replaceAll("\n", "<br/>") + "<br/><br/>UID: " + AppController.UID, session);
			// The send runs on a background thread because Android does not allow network access
			// on the main thread.
			new SendMailTask(finalize, aviso).execute(message);
		} catch (AddressException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private Message createMessage(String subject, String messageBody, Session session) throws MessagingException, UnsupportedEncodingException {
		final Message message = new MimeMessage(session);
		message.setFrom(new InternetAddress(FROM, FROM));
		message.addRecipient(Message.RecipientType.TO, new InternetAddress(TO, TO));
		message.setSubject(subject);
		// Sets the body as HTML in ISO-8859-1, which matches the <br/> markup assembled by the
		// callers.
		message.setContent(messageBody, "text/html; charset=ISO-8859-1");
		return message;
	}
	
	/**
	 * Every call creates a new authenticated session with STARTTLS enabled; the Authenticator
	 * returns the fixed username and password.
	 */
	private Session createSessionObject() {
		final Properties properties = new Properties();
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", "true");
		properties.put("mail.smtp.host", SMTP);
		properties.put("mail.smtp.port", PORT);

		return Session.getInstance(properties, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		});
	}
	
	/**
	 * onPreExecute shows a progress dialog and doInBackground sends the message. onPostExecute
	 * then shows the outcome dialog, and its OK button acts on the finalize and aviso flags.
	 */
	private class SendMailTask extends AsyncTask<Message, Void, Void> {

		private ProgressDialog progressDialog;
		/**
		 * Set to true only when Transport.send returns without throwing; onPostExecute reads it to
		 * choose the message.
		 */
		private boolean enviou = false;
		private boolean finalize;
		private boolean aviso = false;

		private SendMailTask(boolean finalize, boolean aviso) {
			this.finalize = finalize;
			this.aviso = aviso;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate and not cancelable, so the user waits until the send finishes.
			progressDialog = ProgressDialog.show(activity, "Aguarde", "Enviando notificação...", true, false);
		}

		@Override
		protected Void doInBackground(Message... messages) {
			try {
				// Only the first message is sent. Any exception is swallowed, which leaves enviou
				// false.
				Transport.send(messages[0]);
				enviou = true;
			} catch (final Exception e) { }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				super.onPostExecute(result);
				// An exception here is swallowed, in which case no outcome dialog appears.
				progressDialog.dismiss();
				if (enviou) {
					dialogFinish("Notificação enviada com sucesso.");
				} else {
					dialogFinish("Não foi possível enviar a notificação, tente novamente!");
				}
			} catch (final Exception ex) { }
		}

		/**
		 * OK resets the database and shows the restore dialog only when finalize and aviso are
		 * both true. Every other combination stops the service, closes the app and exits,
		 * including finalize false from show().
		 */
		private void dialogFinish(String msg) {
			try {
				final AlertDialog alert = new AlertDialog.Builder(activity).create();
				alert.setTitle("Aviso");
				alert.setMessage(msg);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if (finalize) {
							if (aviso) {
								DbAdapter dbAdapter = null;
								try {
									dbAdapter = new DbAdapter(activity.getApplicationContext());
									dbAdapter.open();
									dbAdapter.resetApp();
									dbAdapter.loadConfigs();
								} catch (final Exception ex) {
									ex.printStackTrace();
								} finally {
									if (dbAdapter != null) {
										dbAdapter.close();
									}
								}
								// Called only inside the finalize branch, so this dialog's
								// ENCERRAR button always ends the process.
								dialog("Aplicativo restaurado com sucesso!");
							} else {
								try { activity.stopService(new Intent(activity, MyService.class)); } catch (Exception ex) { }
								AppController.closeApp();
								if (activity != null) {
									activity.finish();
								}
								System.exit(1);
							}
						} else {
							try { activity.stopService(new Intent(activity, MyService.class)); } catch (Exception ex) { }
							AppController.closeApp();
							if (activity != null) {
								activity.finish();
							}
							System.exit(1);
						}
					}
				});
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return false;
					}
				});
				alert.show();
			} catch (final Exception ex) { }
		}

		private void dialog(String msg) {
			try {
				final AlertDialog alert = new AlertDialog.Builder(activity).create();
				alert.setTitle("Aviso");
				alert.setMessage(msg);
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "ENCERRAR", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if (finalize) {
							try { activity.stopService(new Intent(activity, MyService.class)); } catch (Exception ex) { }
							AppController.closeApp();
							if (activity != null) {
								activity.finish();
							}
							System.exit(1);
						}
					}
				});
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return false;
					}
				});
				alert.show();
			} catch (final Throwable th) {
				throw th;
			}
		}
	}
}
