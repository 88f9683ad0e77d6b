package ru.branerio.snake;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Find extends Activity   {

    EditText input;
    Button btnRefresh;
    Context appContext;
    private Context myContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_dialog);
        setTitle("Найти");
        input = findViewById(R.id.findText);
    }


  // Обработчики событий

    public void Cansel(View view) {
        finish();
    }



    /**
     * Trims the entered phrase, keeps it in MeltaNor.findText and runs findAll on the shared
     * WebView when it exists, so the forward and backward menu items can step through its matches.
     */
    public void  Find(View view)  {

        String searchWord = input.getText().toString().trim();
        // Сохраним искомое слово в статической переменной MeltaNor.findText

        MeltaNor.findText = searchWord;

        // After the process was restarted on this screen, the reader's WebView does not exist yet.
        if (MeltaNor.ReadBrowser != null) MeltaNor.ReadBrowser.findAll(MeltaNor.findText);
       finish();

    }


}
