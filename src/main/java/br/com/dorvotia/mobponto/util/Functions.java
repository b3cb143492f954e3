package br.com.dorvotia.mobponto.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Biblioteca de funções comuns!
 *
 *
 */
public class Functions {

	/**
	 * Codifica um Objeto em Bitmap para Base64.-
	 * @param bitmap
	 * @return String Base64.-
	 * @throws Exception
	 */
	public static String bitmapToBase64(Bitmap bitmap) throws Exception{
		
		try{
			
			return MIGBase64.encodeToString(bitmapToByteArray(bitmap), false);
			
		}catch(Exception e){
			throw e;
		}finally{
			
		}
		
	}
	
	/**
	 * Converte um Bitmap para Array de Bytes.-
	 * @param bitmap
	 * @return byte[]
	 * @throws Exception
	 */
	private static byte[] bitmapToByteArray(Bitmap bitmap) throws Exception{
		
		try{
			
	        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream); // Quality = 100 Best
	        return byteArrayOutputStream.toByteArray();
	        
		}catch(Exception e){
			throw e;
		}finally{
			
		}
		
	}

	/**
	 * Grava a Imagem (byte[]) em arquivo e retorna o path.
	 * 
	 * @param image byte[]
	 * @return String Path da Imagens (Salva)!
	 * @throws Exception, FileNotFoundException
	 */
	@SuppressLint("SdCardPath")
	public static String saveImageEmulator(byte[] image, String nomeImg) throws Exception, FileNotFoundException {
	    File mFile = null; FileOutputStream fos = null;
	    String pathFile = "";
	    
	    try{
	    	mFile = new File("/sdcard/teste/");mFile.mkdirs();mFile = new File(mFile, nomeImg);
		    if(mFile.exists())
		    {
		        mFile.delete();mFile = new File("/sdcard/teste/", nomeImg);
		    }
		    
	        try 
	        {
	        	pathFile = mFile.getPath();fos = new FileOutputStream(mFile.getPath());fos.write(image);
	        } 
	        catch(Exception e) 
	        {
	            e.printStackTrace();pathFile = "";
	        } 
	        finally
	        {
	            try 
	            {
	                if (fos != null) {
	                    fos.close();
	                }
	            } catch (IOException e) 
	            {
	                e.printStackTrace();
	                
	            }
	        }
	        
	    }catch(Throwable e){
	    	throw e;
	    }
	    return pathFile;
	}	
	
	/**
	 * Encode do password.
	 * @param senha
	 * @return
	 */
	public static String encrypt(String senha){
		try{
			return MIGBase64.encodeToString(senha.getBytes("UTF-8"), false);
		}catch(Exception e){
			
		}
		return senha;
	}
	
	/**
	 * Decode do password.
	 * @param senha
	 * @return
	 */
	public static String decrypt(String senha){
		try{
			byte[] valueDecoded = MIGBase64.decode(senha);
			return new String(valueDecoded, "UTF-8");
		}catch(Exception e){
			
		}
		
		return "";
	}
	
	/**
	 * Verifica se a conexão existe!
	 * @param con
	 * @return true => ok | false => erro!
	 */
	public static boolean existsConnection(Context con){
		
		boolean conOk = false;
		
		try {
			
			ConnectivityManager mConnectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(mConnectivityManager.getActiveNetworkInfo() != null){
				if( mConnectivityManager.getActiveNetworkInfo().isAvailable() && mConnectivityManager.getActiveNetworkInfo().isConnected() ) conOk = true;
			}else{
				conOk = false;
			}
			
		}catch (Exception e) {
			conOk = false;
		}finally{
			
		}

		return conOk;
		
	}
	
	
	 /**
	  * Verifica se um Service está rodando.
	  * @param con
	  * @param serviceClass
	  * @return
	  */
	 public static boolean isMyServiceRunning(Context con, Class<?> serviceClass) { 
		 ActivityManager manager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		 for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
		 { 
			 if (serviceClass.getName().equalsIgnoreCase(service.service.getClassName())) 
			 {
				 return true;
			 }
		 }
		 
		 return false;
	 }

	 /**
	  * Recupera o dia da semana, com base na data.-
	  * @param data
	  * @return -1-Domingo; 0-Segunda...;
	  */
	 public static int getDiaSemana(String data) throws Exception{
		 
		 int dia = 0;
		 
		 try{
			 
			 if(StringUtils.isEmpty(data)){
				 throw new Exception("Não foi possível obter o dia da semana: Data em branco!");
			 }
			 
			 SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			 Date date = format.parse(data);
			 
			 GregorianCalendar ga = new GregorianCalendar();
			 ga.setTime(date);
			 dia = ga.get(Calendar.DAY_OF_WEEK);
			 dia = dia-2;
			 
		 }catch(Exception e){
			 
			 throw new Exception("Não foi possível obter o dia da semana: "+e.getMessage());
			 
		 }
		 
		 return dia; 
	 }	 
	 
	 /**
	     * Calcula os valores de compresso de imagem, apartir do tamanho da tela de destino.
	     * @param options BitmapFactory.Options
	     * @param reqWidth Largura imagem
	     * @param reqHeight Altura imagem
	     * @return Valor de inSampleSize
	     */
	    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) throws Exception {
	        // Raw height and width of image
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        int inSampleSize = 1;

	        if (height > reqHeight || width > reqWidth) {

	            final int halfHeight = height / 2;
	            final int halfWidth = width / 2;

	            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	            // height and width at least the requested height and width.
	            while ((halfHeight / inSampleSize) >= reqHeight
	                    && (halfWidth / inSampleSize) >= reqWidth) {
	                inSampleSize *= 2;
	            }
	        }

	        // inSampleSize 1 é substituído por 4
	        if(inSampleSize == 1)
	        {
	            inSampleSize = 4;
	        }
	        return inSampleSize;
	    }

	    /**
	     * Redimensiona o tamanho de arquivo dde Imagem, conforme o tamanho da view, evitando o estouro de memória na aplicação
	     * @param imagFile Arquivo da imagem
	     * @param reqWidth Largura imagem
	     * @param reqHeight Altura imagem
	     * @return Imagem dimensionada
	     */
	    public static Bitmap decodeSampledBitmapFromFile(File imagFile, int reqWidth, int reqHeight) throws Exception {

	        // Leitura com inJustDecodeBounds = true para verificar as dimensões da imagem
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(imagFile.getAbsolutePath(), options);

	        // Calcula inSampleSize
	        options.inSampleSize = Functions.calculateInSampleSize(options, reqWidth, reqHeight);

	        // Decodifica o bitmap com o inSampleSize definido
	        options.inJustDecodeBounds = false;
	        return BitmapFactory.decodeFile(imagFile.getAbsolutePath(), options);
	    }

	    /**
	     * Redimensiona o tamanho do Byte[] de Imagem, conforme o tamanho da view, evitando o estouro de memória na aplicação
	     * @param imagBytes Bytes da imagem
	     * @param reqWidth Largura imagem
	     * @param reqHeight Altura imagem
	     * @return Imagem dimensionada
	     */
        public static Bitmap decodeSampledBitmapFromByteArray(byte[] imagBytes, int reqWidth, int reqHeight) throws Exception {

            // Leitura com inJustDecodeBounds = true para verificar as dimensões da imagem
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imagBytes, 0, imagBytes.length, options);

            // Calcula inSampleSize
            options.inSampleSize = Functions.calculateInSampleSize(options, reqWidth, reqHeight);

            // Decodifica o bitmap com o inSampleSize definido
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(imagBytes, 0, imagBytes.length, options);
        }

}
