/*
 * Builds a grid with one cell per entry of getActivityClassNames, titled from the activity_titles
 * array at the same index, so the two arrays are matched by position. Tapping a cell starts the
 * activity named by the application package name joined to that cell's class name. Subclasses can
 * override getActivityClassNames to supply other sections.
 */
package com.alnedor.alikibawimbododo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * A screen showing the app's sections as a grid, one cell a section; tapping a cell opens that
 * section's activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
  // columns in portrait; ColumnGridLayoutManager fits more in a wider view
  private static final int COLUMNS = 2;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.recycler_activity);

    ActionBar actionBar = getSupportActionBar();
    // The action bar is absent under a theme without one, so the up button is set only when it
    // exists.
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    RecyclerView recyclerView = findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
    recyclerView.setAdapter(new SectionAdapter(getActivityClassNames(),
        getResources().getStringArray(R.array.activity_titles)));
  }

  /**
   * Class names of the sections, relative to the package name.
   */
  protected String[] getActivityClassNames() {
    return getResources().getStringArray(R.array.activity_classes);
  }

  private final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String[] classNames;
    private final String[] titles;

    SectionAdapter(String[] classNames, String[] titles) {
      this.classNames = classNames;
      this.titles = titles;
    }

    @Override
    public int getItemCount() {
      // The count follows classNames, so titles needs at least as many entries or onBindViewHolder
      // throws ArrayIndexOutOfBoundsException.
      return classNames.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_cell, parent, false);
      // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; the inflated
      // cell is the item view itself.
      return new RecyclerView.ViewHolder(cell) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      // The cast requires grid_cell's root view to be a TextView.
      TextView cell = (TextView) holder.itemView;
      cell.setText(titles[position]);
      // A new listener is set on every bind, so a recycled cell always opens the section of the
      // position it now shows.
      cell.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Example: with class name Foo this starts the package name plus ".Foo", so the array
          // entries must leave the package off.
          startActivity(new Intent().setClassName(AndromoRecyclerActivity.this,
              getPackageName() + "." + classNames[position]));
        }
      });
      // Each bind loads a new fade-in and posts it with the cell to AnimationStarter, so it runs
      // later on the UI thread.
      cell.post(new AnimationStarter(cell,
          AnimationUtils.loadAnimation(AndromoRecyclerActivity.this, android.R.anim.fade_in)));
    }
  }
}
