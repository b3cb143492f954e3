/*
 * Adapts a mixed list of strings, MesVO and EmployeeVO objects for a Spinner, taking every label
 * from getLabelValue. The closed spinner shows a freshly built single-line dark text view, and the
 * drop-down inflates or reuses rows from spinner_item_layout. setSpinnerSelection moves a spinner
 * to the first item whose id or text equals a given value. The list given to the constructor is
 * held by reference and read directly.
 */
package br.com.dorvotia.mobponto.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.vo.EmployeeVO;
import br.com.dorvotia.mobponto.vo.MesVO;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<Object>
{
	 Activity context;
     ArrayList<Object> list = null;
      
     public SpinnerAdapter(Activity  context, ArrayList<Object> lista)
     {
          super(context, R.layout.spinner , lista);
          this.list = lista;
          this.context = context;
     }
     
     public View getView(final int position,
             View convertView,
             ViewGroup parent) {
    	 // A new TextView is built on every call and convertView is ignored, so the closed spinner
    	 // never shows a stale recycled view.
    	 TextView label = new TextView(context);
    	 label.setTextColor(Color.parseColor("#2a2a2b"));
    	 label.setMaxLines(1);

    	 // The emptiness check avoids reading a position from an empty list; in that case the
    	 // label is returned blank.
    	 if (this.list!=null&&!this.list.isEmpty()){
    		 label.setText(getLabelValue(this.list.get(position)));
         }
    	 return label;
     }

     public View getDropDownView(final int position,
             View convertView,
             ViewGroup parent) {
    	 if (convertView == null) {
             LayoutInflater inflter = context.getLayoutInflater();
             // Inflating against the parent without attaching keeps the row's layout parameters
             // while leaving attachment to the spinner.
             convertView = inflter.inflate(R.layout.spinner_item_layout, parent, false);
         }

         TextView label = (TextView) convertView.findViewById(R.id.labelSpinner);
         
         // A row layout without labelSpinner makes label null; the row is then returned with its
         // text unchanged.
         if (this.list!=null&&!this.list.isEmpty() && label!=null) {
    	 label.setText(getLabelValue(this.list.get(position)));
         }

         return convertView;
     }
     
      /**
       * Maps a String to itself, a MesVO to its valor and an EmployeeVO to its name; any other
       * object, including null, yields an empty string.
       */
      private String getLabelValue(Object obj)
      {
           String valor = "";
          
           if(obj instanceof String)
           {
                valor = (String)obj;
           }
           else if(obj instanceof MesVO)
           {
                MesVO mes = (MesVO)obj;
                valor = mes.valor;
           }
           else if(obj instanceof EmployeeVO)
           {
                EmployeeVO empregado = (EmployeeVO)obj;
                valor = empregado.name;
           }
          
           return valor;
      }
      
      /**
       * Scans from the first item and stops at the first match, comparing the id of MesVO items or
       * the whole text of String items with idSelecionado. EmployeeVO items never match. If
       * nothing matches, or the list is empty, the spinner's selection is left unchanged.
       */
      public void setSpinnerSelection(Spinner spSpinner, String idSelecionado)
      {
           if(list!=null && !list.isEmpty())
           {
                for(int i=0;i<list.size();i++)
                {
                     if(list.get(i) instanceof MesVO)
                     {
                          if(((MesVO)list.get(i)).id.equals(idSelecionado))
                          {
                               spSpinner.setSelection(i);
                               notifyDataSetChanged();
                               break;
                          }
                     }
                     else if(list.get(i) instanceof String)
                     {
                          if(((String) list.get(i)).equals(idSelecionado))
                          {
                               spSpinner.setSelection(i);
                               notifyDataSetChanged();
                               break;
                          }     
                     }
                }
           }
      }
}
