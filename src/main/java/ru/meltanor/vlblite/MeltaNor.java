package ru.meltanor.vlblite;

import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;


/**
 * Reader screen that shows the bundled Book.htm in one WebView held in static fields, so the
 * loaded page survives when the layout is rebuilt on an orientation change.
 */
public class MeltaNor extends AppCompatActivity {
    Menu menu;

    // Разметка: webViewPlaceholder
    public static   FrameLayout mWebViewPlaceholder; // Контейнер для замены объекта WebView при изменении ориентации устройства

    // Объект WebView три переключении ориитации не перегружается !
    public static WebView ReadBrowser = null;

    public  static  String findText;  // Искомая фраза


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volgo_book);
        setTitle("");
        initUI();


    }


    /**
     * Runs after each setContentView. Only the first call creates the WebView and loads the book;
     * later calls reattach the same instance to the new placeholder.
     */
    protected void initUI() {
        mWebViewPlaceholder = findViewById(R.id.webViewPlaceholder);
   // Если   первый запуск
   if (ReadBrowser == null) {
    ReadBrowser = new WebView(new MutableContextWrapper(this));
       // The page starts at 100 percent scale, and the built-in zoom controls let the reader
       // change it.
       ReadBrowser.setInitialScale(100);
       ReadBrowser.getSettings().setBuiltInZoomControls(true);
       ReadBrowser.loadUrl("file:///android_asset/Book.htm");

   }
    // After the system recreates the activity, the WebView is still in the destroyed one's
    // placeholder and context: move it to this activity.
    if (ReadBrowser.getParent() != null) ((ViewGroup) ReadBrowser.getParent()).removeView(ReadBrowser);
    ((MutableContextWrapper) ReadBrowser.getContext()).setBaseContext(this);
    mWebViewPlaceholder.addView(ReadBrowser);

   }


    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(ReadBrowser != null)
        {
            // Detach the WebView from the old placeholder before the layout is rebuilt.
            mWebViewPlaceholder.removeView(ReadBrowser);
        }
        setContentView(R.layout.activity_volgo_book);
        initUI();

    }

// Кнопка <Back> не закрывает ридер, а только показывает подсказку
    @Override
    public void onBackPressed() {
        // Нажатие на кнопку "Назад" пропущено

        Toast toast = Toast.makeText(getApplicationContext(),
                "Выход - в меню.",   Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void  onSaveInstanceState (Bundle outState){
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle. It is restored below only when the WebView
        // already exists.
        if (ReadBrowser != null) ReadBrowser.saveState(outState);
}
    @Override
    protected void onRestoreInstanceState (Bundle   savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        if (ReadBrowser != null) ReadBrowser.restoreState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Сохраняем меню в поле
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_volgo_book, menu);

        MenuItem item_forward = menu.findItem(R.id.action_forward);
        MenuItem item_find = menu.findItem(R.id.action_find);
        MenuItem item_backward = menu.findItem(R.id.action_backward);


        item_forward.setVisible(true);
        item_find.setVisible(true);
        item_backward.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // О программе

            case R.id.action_about:
                Intent aboutIntent = new Intent(MeltaNor.this, AboutActivity.class);
                MeltaNor.this.startActivity(aboutIntent);
                result = true;
                break;
            // Найти
            case R.id.action_find:
                Intent intent = new Intent(MeltaNor.this, Find.class);
                MeltaNor.this.startActivity(intent);

                result = true;
                break;

            case R.id.action_backward:
                // Steps to the previous match of the last findAll search started from Find.
                ReadBrowser.findNext(false);
                result = true;
                break;

            case R.id.action_forward:
                ReadBrowser.findNext(true);
                result = true;
                break;

            // Выход из программы

            case R.id.action_exit:

                finish();
                // finish alone leaves the process and the static WebView alive. Killing the
                // process discards them, so the next launch loads the book anew.
                android.os.Process.killProcess(android.os.Process.myPid());

                result = true;
                break;

            default:
                //Не обрабатываем остальные пункты меню
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }



}
